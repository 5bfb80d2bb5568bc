// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_0: the processes service of a GDB session (here the one program the launch debugs).
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IStartedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcessDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The contexts: command control > process > container (GDB's thread group, also the memory and
 * disassembly context) > thread. debugNewProcess runs getDebugNewProcessSequence; start and
 * restart run getStartOrRestartProcessSequence, and the first start makes its container the one
 * being debugged (an IStartedDMEvent tells so).
 */
public class GDBProcesses_7_0 extends AbstractDsfService implements IGDBProcesses {

	/** The name and id of a process or thread. */
	protected static class MIThreadDMData implements IThreadDMData {
		private final String fName;
		private final String fId;

		public MIThreadDMData(String name, String id) {
			fName = name;
			fId = id;
		}

		@Override
		public String getName() {
			return fName;
		}

		@Override
		public String getId() {
			return fId;
		}

		@Override
		public boolean isDebuggerAttached() {
			return true;
		}
	}

	/** A context named by an id; equal to one of its class with the same parents and id. */
	private abstract static class IdDMC extends AbstractDMContext {
		final String fId;

		IdDMC(String sessionId, IDMContext[] parents, String id) {
			super(sessionId, parents);
			fId = id;
		}

		@Override
		public boolean equals(Object obj) {
			return baseEquals(obj) && fId.equals(((IdDMC) obj).fId);
		}

		@Override
		public int hashCode() {
			return baseHashCode() + fId.hashCode();
		}

		@Override
		public String toString() {
			return baseToString() + getClass().getSimpleName() + "[" + fId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static class MIProcessDMC extends IdDMC implements IMIProcessDMContext {
		MIProcessDMC(String sessionId, ICommandControlDMContext controlDmc, String pid) {
			super(sessionId, new IDMContext[] { controlDmc }, pid);
		}

		@Override
		public String getProcId() {
			return fId;
		}
	}

	private static class MIContainerDMC extends IdDMC implements IMIContainerDMContext, IMemoryDMContext, IDisassemblyDMContext {
		MIContainerDMC(String sessionId, IProcessDMContext processDmc, String groupId) {
			super(sessionId, new IDMContext[] { processDmc }, groupId);
		}

		@Override
		public String getGroupId() {
			return fId;
		}
	}

	private static class MIThreadDMC extends IdDMC implements IThreadDMContext {
		MIThreadDMC(String sessionId, IProcessDMContext processDmc, String threadId) {
			super(sessionId, new IDMContext[] { processDmc }, threadId);
		}
	}

	private static class MIExecutionDMC extends IdDMC implements IMIExecutionDMContext, IDisassemblyDMContext {
		MIExecutionDMC(String sessionId, IContainerDMContext containerDmc, IThreadDMContext threadDmc, String threadId) {
			super(sessionId, new IDMContext[] { containerDmc, threadDmc }, threadId);
		}

		@Override
		public int getThreadId() {
			return Integer.parseInt(fId);
		}
	}

	/** The program of the container started. */
	private static class ContainerStartedDMEvent extends AbstractDMEvent<IExecutionDMContext> implements IStartedDMEvent {
		ContainerStartedDMEvent(IContainerDMContext context) {
			super(context);
		}
	}

	private IGDBControl fCommandControl;
	private IGDBBackend fBackend;
	private IContainerDMContext fDebuggedContainer;
	private boolean fInitialProcess = true;
	private Runnable fRestartWhenSuspended;

	public GDBProcesses_7_0(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fCommandControl = getServicesTracker().getService(IGDBControl.class);
				fBackend = getServicesTracker().getService(IGDBBackend.class);
				if (fCommandControl == null || fBackend == null)
					rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain the GDB services")); //$NON-NLS-1$
				else {
					getSession().addServiceEventListener(GDBProcesses_7_0.this, null);
					register(new String[] { IProcesses.class.getName(), IMIProcesses.class.getName(), IGDBProcesses.class.getName() },
							new Hashtable<String, String>());
				}
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		getSession().removeServiceEventListener(this);
		unregister();
		super.shutdown(rm);
	}

	@Override
	public IThreadDMContext createThreadContext(IProcessDMContext processDmc, String threadId) {
		return new MIThreadDMC(getSession().getId(), processDmc, threadId);
	}

	@Override
	public IProcessDMContext createProcessContext(ICommandControlDMContext controlDmc, String pid) {
		return new MIProcessDMC(getSession().getId(), controlDmc, pid);
	}

	@Override
	public IMIExecutionDMContext createExecutionContext(IContainerDMContext containerDmc, IThreadDMContext threadDmc, String threadId) {
		return new MIExecutionDMC(getSession().getId(), containerDmc, threadDmc, threadId);
	}

	@Override
	public IMIContainerDMContext createContainerContext(IProcessDMContext processDmc, String groupId) {
		return new MIContainerDMC(getSession().getId(), processDmc, groupId);
	}

	/** Its process context has no pid. */
	@Override
	public IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc, String groupId) {
		return createContainerContext(createProcessContext(controlDmc, ""), groupId); //$NON-NLS-1$
	}

	/** A process is named after the program, a thread has no name; the id is GDB's. */
	@Override
	public void getExecutionData(IThreadDMContext dmc, DataRequestMonitor<IThreadDMData> rm) {
		if (!(dmc instanceof IdDMC)) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Unknown context " + dmc)); //$NON-NLS-1$
			rm.done();
			return;
		}
		IPath program = fBackend.getProgramPath();
		String name = dmc instanceof IProcessDMContext && program != null ? program.lastSegment() : ""; //$NON-NLS-1$
		rm.done(new MIThreadDMData(name, ((IdDMC) dmc).fId));
	}

	/** The container being debugged, once started (for any context). */
	@Override
	public void getProcessesBeingDebugged(IDMContext dmc, DataRequestMonitor<IDMContext[]> rm) {
		// This stub ignores dmc and gives at most one container, the one recorded by the first
		// start. CDT's service asks GDB instead, and for a container context it gives that
		// container's threads.
		rm.done(fDebuggedContainer != null ? new IContainerDMContext[] { fDebuggedContainer } : new IContainerDMContext[0]);
	}

	/** This service detaches from nothing. */
	@Override
	public void canDetachDebuggerFromProcess(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
		// This stub answers false for every context. CDT's service can answer true, for example
		// for a process the session is attached to.
		rm.done(false);
	}

	@Override
	public void debugNewProcess(IDMContext dmc, String file, Map<String, Object> attributes, DataRequestMonitor<IDMContext> rm) {
		boolean isInitial = fInitialProcess;
		fInitialProcess = false;
		ImmediateExecutor.getInstance().execute(getDebugNewProcessSequence(getExecutor(), isInitial, dmc, file, attributes, rm));
	}

	protected Sequence getDebugNewProcessSequence(DsfExecutor executor, boolean isInitial, IDMContext dmc, String file, Map<String, Object> attributes,
			DataRequestMonitor<IDMContext> rm) {
		return new DebugNewProcessSequence(executor, isInitial, dmc, file, attributes, rm);
	}

	@Override
	public void canTerminate(IThreadDMContext thread, DataRequestMonitor<Boolean> rm) {
		rm.done(fDebuggedContainer != null);
	}

	/**
	 * Kills the program ("kill" on GDB's console); as it is the launch's only one, GDB then ends (and
	 * with it the session).
	 */
	@Override
	public void terminate(IThreadDMContext thread, final RequestMonitor rm) {
		fCommandControl.queueCommand(fCommandControl.getCommandFactory().createMIInterpreterExecConsole(thread, "kill"), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						fCommandControl.terminate(rm);
					}
				});
	}

	/** Only a program GDB runs itself starts again. */
	@Override
	public void canRestart(IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm) {
		rm.done(fBackend.getSessionType() == SessionType.LOCAL);
	}

	/** A running target is suspended first ("-exec-interrupt"): the restart follows its stop. */
	@Override
	public void restart(IContainerDMContext containerDmc, Map<String, Object> attributes, DataRequestMonitor<IContainerDMContext> rm) {
		IRunControl runControl = getServicesTracker().getService(IRunControl.class);
		if (runControl == null || runControl.isSuspended(containerDmc)) {
			startOrRestart(containerDmc, attributes, true, rm);
			return;
		}
		fRestartWhenSuspended = () -> startOrRestart(containerDmc, attributes, true, rm);
		runControl.suspend(containerDmc, new RequestMonitor(getExecutor(), null) {
			@Override
			protected void handleFailure() {
				fRestartWhenSuspended = null;
				rm.setStatus(getStatus());
				rm.done();
			}
		});
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent e) {
		Runnable restart = fRestartWhenSuspended;
		fRestartWhenSuspended = null;
		if (restart != null)
			restart.run();
	}

	@Override
	public void start(IContainerDMContext containerDmc, Map<String, Object> attributes, DataRequestMonitor<IContainerDMContext> rm) {
		startOrRestart(containerDmc, attributes, false, rm);
	}

	private void startOrRestart(IContainerDMContext containerDmc, Map<String, Object> attributes, boolean restart, DataRequestMonitor<IContainerDMContext> rm) {
		if (fDebuggedContainer == null) {
			fDebuggedContainer = containerDmc;
			getSession().dispatchEvent(new ContainerStartedDMEvent(containerDmc), getProperties());
		}
		ImmediateExecutor.getInstance().execute(getStartOrRestartProcessSequence(getExecutor(), containerDmc, attributes, restart, rm));
	}

	protected Sequence getStartOrRestartProcessSequence(DsfExecutor executor, IContainerDMContext containerDmc, Map<String, Object> attributes,
			boolean restart, DataRequestMonitor<IContainerDMContext> rm) {
		return new StartOrRestartProcessSequence_7_0(executor, containerDmc, attributes, restart, rm);
	}
}
