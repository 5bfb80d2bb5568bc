// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBRunControl_7_0: the run control service of a GDB session in all-stop mode.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.CommandCache;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.events.MIBreakpointHitEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MISignalEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIAsyncRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIExecAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MINotifyAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIThreadListIdsInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * GDB's "*stopped" and "*running" records become MIStoppedEvent (MIBreakpointHitEvent,
 * MISignalEvent) and MIRunningEvent session events, and those the container's suspended and resumed
 * events: in all-stop mode the whole target is suspended or running. A thread's container is that of
 * GDB's thread group ("=thread-created"). The thread list ("-thread-list-ids") is cached until the
 * target stops, a thread notification comes, or flushCache: GDB refuses it while the target runs, so
 * the list of the last stop serves until the next.
 */
public class GDBRunControl_7_0 extends AbstractDsfService implements IMIRunControl, ICachingService, IEventListener {

	/** IDsfStatusConstants.INVALID_STATE */
	private static final int INVALID_STATE = 10002;

	private static class ExecutionData implements IExecutionDMData {
		private final StateChangeReason fReason;

		ExecutionData(StateChangeReason reason) {
			fReason = reason;
		}

		@Override
		public StateChangeReason getStateChangeReason() {
			return fReason;
		}
	}

	public static class ContainerSuspendedEvent extends AbstractDMEvent<IExecutionDMContext> implements IContainerSuspendedDMEvent {
		private final StateChangeReason fReason;
		private final IExecutionDMContext[] fTriggeringContexts;

		public ContainerSuspendedEvent(IContainerDMContext context, StateChangeReason reason, IExecutionDMContext[] triggeringContexts) {
			super(context);
			fReason = reason;
			fTriggeringContexts = triggeringContexts;
		}

		@Override
		public StateChangeReason getReason() {
			return fReason;
		}

		@Override
		public IExecutionDMContext[] getTriggeringContexts() {
			return fTriggeringContexts;
		}
	}

	public static class ContainerResumedEvent extends AbstractDMEvent<IExecutionDMContext> implements IContainerResumedDMEvent {
		private final StateChangeReason fReason;
		private final IExecutionDMContext[] fTriggeringContexts;

		public ContainerResumedEvent(IContainerDMContext context, StateChangeReason reason, IExecutionDMContext[] triggeringContexts) {
			super(context);
			fReason = reason;
			fTriggeringContexts = triggeringContexts;
		}

		@Override
		public StateChangeReason getReason() {
			return fReason;
		}

		@Override
		public IExecutionDMContext[] getTriggeringContexts() {
			return fTriggeringContexts;
		}
	}

	private IMICommandControl fConnection;
	private IMIProcesses fProcService;
	private CommandCache fCommandCache;
	private final Map<String, String> fThreadGroups = new HashMap<>();
	private String fGroupId = ""; //$NON-NLS-1$
	private boolean fSuspended;
	private boolean fStepping;
	private StateChangeReason fStateChangeReason = StateChangeReason.UNKNOWN;

	public GDBRunControl_7_0(DsfSession session) {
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
				fConnection = getServicesTracker().getService(IMICommandControl.class);
				fProcService = getServicesTracker().getService(IMIProcesses.class);
				if (fConnection == null || fProcService == null) {
					rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain service")); //$NON-NLS-1$
					rm.done();
					return;
				}
				fCommandCache = new CommandCache(getSession(), fConnection);
				fCommandCache.setContextAvailable(fConnection.getContext(), true);
				fConnection.addEventListener(GDBRunControl_7_0.this);
				getSession().addServiceEventListener(GDBRunControl_7_0.this, null);
				register(new String[] { IRunControl.class.getName(), IMIRunControl.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		if (fConnection != null)
			fConnection.removeEventListener(this);
		getSession().removeServiceEventListener(this);
		unregister();
		super.shutdown(rm);
	}

	private CommandFactory getCommandFactory() {
		return fConnection.getCommandFactory();
	}

	/** Makes session events of GDB's records; the records of a reply have come as events already. */
	@Override
	public void eventReceived(Object output) {
		if (((MIOutput) output).getMIResultRecord() != null)
			return;
		for (MIOOBRecord oob : ((MIOutput) output).getMIOOBRecords()) {
			if (oob instanceof MINotifyAsyncOutput) {
				MIAsyncRecord notify = (MIAsyncRecord) oob;
				if (notify.getAsyncClass().startsWith("thread-")) //$NON-NLS-1$
					fCommandCache.reset();
				String groupId = getResult(notify, "thread-created".equals(notify.getAsyncClass()) ? "group-id" : "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if ("thread-created".equals(notify.getAsyncClass()) && groupId != null) //$NON-NLS-1$
					fThreadGroups.put(getResult(notify, "id"), fGroupId = groupId); //$NON-NLS-1$
				else if ("thread-group-started".equals(notify.getAsyncClass()) && groupId != null) //$NON-NLS-1$
					fGroupId = groupId;
			} else if (oob instanceof MIExecAsyncOutput) {
				MIAsyncRecord exec = (MIAsyncRecord) oob;
				IExecutionDMContext dmc = createContext(getResult(exec, "thread-id")); //$NON-NLS-1$
				String reason = getResult(exec, "reason"); //$NON-NLS-1$
				Object event = null;
				// This stub sends no event when the program exits, unlike CDT, which dispatches an
				// MIInferiorExitEvent for the "exited" reasons. Reasons such as
				// "end-stepping-range", "function-finished" or "watchpoint-trigger" become a plain
				// MIStoppedEvent here, while CDT makes a specific event for each of them.
				if ("running".equals(exec.getAsyncClass())) //$NON-NLS-1$
					event = new MIRunningEvent(dmc, exec.getToken(), exec.getMIResults());
				else if (!"stopped".equals(exec.getAsyncClass()) || reason != null && reason.startsWith("exited")) //$NON-NLS-1$ //$NON-NLS-2$
					continue; // the program ended: it is not suspended
				else if ("breakpoint-hit".equals(reason)) //$NON-NLS-1$
					event = new MIBreakpointHitEvent(dmc, exec.getToken(), exec.getMIResults());
				else if ("signal-received".equals(reason)) //$NON-NLS-1$
					event = new MISignalEvent(dmc, exec.getToken(), exec.getMIResults());
				else
					event = new MIStoppedEvent(dmc, exec.getToken(), exec.getMIResults());
				getSession().dispatchEvent(event, getProperties());
			}
		}
	}

	private static String getResult(MIAsyncRecord record, String variable) {
		for (MIResult result : record.getMIResults())
			if (variable.equals(result.getVariable()) && result.getMIValue() instanceof MIConst)
				return ((MIConst) result.getMIValue()).getString();
		return null;
	}

	/** The thread, or the container for no thread or "all". */
	private IExecutionDMContext createContext(String threadId) {
		String groupId = threadId != null && fThreadGroups.containsKey(threadId) ? fThreadGroups.get(threadId) : fGroupId;
		IMIContainerDMContext container = fProcService.createContainerContextFromGroupId(fConnection.getContext(), groupId);
		if (threadId == null || "all".equals(threadId)) //$NON-NLS-1$
			return container;
		IProcessDMContext process = DMContexts.getAncestorOfType(container, IProcessDMContext.class);
		return fProcService.createExecutionContext(container, fProcService.createThreadContext(process, threadId), threadId);
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIStoppedEvent e) {
		StateChangeReason reason = e instanceof MIBreakpointHitEvent ? StateChangeReason.BREAKPOINT
				: e instanceof MISignalEvent ? StateChangeReason.SIGNAL : fStepping ? StateChangeReason.STEP : StateChangeReason.UNKNOWN;
		fSuspended = true;
		fStepping = false;
		fStateChangeReason = reason;
		fCommandCache.reset();
		IContainerDMContext container = DMContexts.getAncestorOfType(e.getDMContext(), IContainerDMContext.class);
		getSession().dispatchEvent(new ContainerSuspendedEvent(container, reason, triggering(e.getDMContext(), container)), getProperties());
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIRunningEvent e) {
		fSuspended = false;
		fStateChangeReason = fStepping ? StateChangeReason.STEP : StateChangeReason.USER_REQUEST;
		IContainerDMContext container = DMContexts.getAncestorOfType(e.getDMContext(), IContainerDMContext.class);
		getSession().dispatchEvent(new ContainerResumedEvent(container, fStateChangeReason, triggering(e.getDMContext(), container)), getProperties());
	}

	private static IExecutionDMContext[] triggering(IExecutionDMContext dmc, IContainerDMContext container) {
		return dmc == container ? new IExecutionDMContext[0] : new IExecutionDMContext[] { dmc };
	}

	/** The threads of the container (the containers being debugged when it is null). */
	@Override
	public void getExecutionContexts(final IContainerDMContext c, final DataRequestMonitor<IExecutionDMContext[]> rm) {
		if (c == null) {
			fProcService.getProcessesBeingDebugged(fConnection.getContext(), new DataRequestMonitor<IDMContext[]>(ImmediateExecutor.getInstance(), rm) {
				@Override
				protected void handleSuccess() {
					IExecutionDMContext[] containers = new IContainerDMContext[getData().length];
					System.arraycopy(getData(), 0, containers, 0, containers.length);
					rm.done(containers);
				}
			});
			return;
		}
		fCommandCache.execute(getCommandFactory().createMIThreadListIds(c), new DataRequestMonitor<MIThreadListIdsInfo>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				String[] ids = getData().getStrThreadIds();
				IProcessDMContext process = DMContexts.getAncestorOfType(c, IProcessDMContext.class);
				IExecutionDMContext[] threads = new IExecutionDMContext[ids.length];
				for (int i = 0; i < ids.length; i++)
					threads[i] = fProcService.createExecutionContext(c, fProcService.createThreadContext(process, ids[i]), ids[i]);
				rm.done(threads);
			}
		});
	}

	/** Why the target last stopped, or started to run. */
	@Override
	public void getExecutionData(IExecutionDMContext dmc, DataRequestMonitor<IExecutionDMData> rm) {
		rm.done(new ExecutionData(fStateChangeReason));
	}

	@Override
	public void canResume(IExecutionDMContext context, DataRequestMonitor<Boolean> rm) {
		rm.done(isSuspended(context));
	}

	@Override
	public void canSuspend(IExecutionDMContext context, DataRequestMonitor<Boolean> rm) {
		rm.done(!isSuspended(context));
	}

	/** All-stop: whether the target is suspended. */
	@Override
	public boolean isSuspended(IExecutionDMContext context) {
		return fSuspended;
	}

	@Override
	public boolean isStepping(IExecutionDMContext context) {
		return fStepping;
	}

	@Override
	public void canStep(IExecutionDMContext context, StepType stepType, DataRequestMonitor<Boolean> rm) {
		rm.done(isSuspended(context));
	}

	private boolean checkState(boolean suspended, IExecutionDMContext context, RequestMonitor rm) {
		if (fSuspended == suspended)
			return true;
		rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, INVALID_STATE,
				"Given context: " + context + (fSuspended ? " is already suspended." : " is running."), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		rm.done();
		return false;
	}

	@Override
	public void resume(IExecutionDMContext context, RequestMonitor rm) {
		if (checkState(true, context, rm))
			fConnection.queueCommand(getCommandFactory().createMIExecContinue(context), new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** "-exec-interrupt": GDB takes it while the target runs in MI async mode. */
	@Override
	public void suspend(IExecutionDMContext context, RequestMonitor rm) {
		if (checkState(false, context, rm))
			fConnection.queueCommand(getCommandFactory().createMIExecInterrupt(context), new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	@Override
	public void step(IExecutionDMContext context, StepType stepType, RequestMonitor rm) {
		if (!checkState(true, context, rm))
			return;
		ICommand<MIInfo> command;
		switch (stepType) {
		case STEP_OVER: command = getCommandFactory().createMIExecNext(context); break;
		case STEP_INTO: command = getCommandFactory().createMIExecStep(context); break;
		case INSTRUCTION_STEP_OVER: command = getCommandFactory().createMIExecNextInstruction(context); break;
		case INSTRUCTION_STEP_INTO: command = getCommandFactory().createMIExecStepInstruction(context); break;
		default: command = getCommandFactory().createMIExecFinish(context);
		}
		fStepping = true;
		fConnection.queueCommand(command, new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
			@Override
			protected void handleFailure() {
				fStepping = false;
				super.handleFailure();
			}
		});
	}

	/** Drops the cached thread lists of the context and its children (all, when it is null). */
	@Override
	public void flushCache(IDMContext context) {
		if (context == null)
			fCommandCache.reset();
		else
			fCommandCache.reset(context);
	}
}
