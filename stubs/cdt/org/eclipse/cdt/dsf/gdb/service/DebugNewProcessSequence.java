// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.DebugNewProcessSequence: the steps that give GDB the program, connect a remote target, set the breakpoints and start the program.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** The request monitor gets the program's container. */
public class DebugNewProcessSequence extends ReflectionSequence {

	private final boolean fIsInitial;
	private final IDMContext fContext;
	private final String fBinaryName;
	private final Map<String, Object> fAttributes;
	private final DataRequestMonitor<IDMContext> fDataRequestMonitor;
	private DsfServicesTracker fTracker;
	private IGDBControl fCommandControl;
	private IGDBBackend fBackend;
	private IGDBProcesses fProcService;
	private IContainerDMContext fContainerDmc;

	public DebugNewProcessSequence(DsfExecutor executor, boolean isInitial, IDMContext dmc, String file, Map<String, Object> attributes,
			DataRequestMonitor<IDMContext> rm) {
		super(executor, rm);
		fIsInitial = isInitial;
		fContext = dmc;
		fBinaryName = file;
		fAttributes = attributes;
		fDataRequestMonitor = rm;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		// Unlike CDT's own sequence, no step here sets the program's environment variables or
		// arguments in GDB before execution starts.
		if (GROUP_TOP_LEVEL.equals(group))
			return new String[] { "stepInitializeBaseSequence", //$NON-NLS-1$
					"stepSetExecutable", //$NON-NLS-1$
					"stepRemoteConnection", //$NON-NLS-1$
					"stepStartTrackingBreakpoints", //$NON-NLS-1$
					"stepStartExecution", //$NON-NLS-1$
					"stepCleanupBaseSequence" }; //$NON-NLS-1$
		return null;
	}

	/** Whether this is the first program of the launch. */
	protected boolean isInitial() {
		return fIsInitial;
	}

	protected IGDBControl getCommandControl() {
		return fCommandControl;
	}

	protected IGDBProcesses getProcessesService() {
		return fProcService;
	}

	protected IContainerDMContext getContainerContext() {
		return fContainerDmc;
	}

	protected void setContainerContext(IContainerDMContext containerDmc) {
		fContainerDmc = containerDmc;
	}

	/** Gets the services; the container is GDB's only one, of the group "". */
	@Execute
	public void stepInitializeBaseSequence(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fContext.getSessionId());
		fCommandControl = fTracker.getService(IGDBControl.class);
		fBackend = fTracker.getService(IGDBBackend.class);
		fProcService = fTracker.getService(IGDBProcesses.class);
		if (fCommandControl == null || fBackend == null || fProcService == null)
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain service")); //$NON-NLS-1$
		else
			setContainerContext(fProcService.createContainerContextFromGroupId(fCommandControl.getContext(), "")); //$NON-NLS-1$
		rm.done();
	}

	@RollBack("stepInitializeBaseSequence")
	public void rollBackInitializeBaseSequence(RequestMonitor rm) {
		if (fTracker != null)
			fTracker.dispose();
		fTracker = null;
		rm.done();
	}

	/** Gives GDB the program and its symbols. */
	@Execute
	public void stepSetExecutable(RequestMonitor rm) {
		if (fBinaryName == null || fBinaryName.isEmpty()) {
			rm.done();
			return;
		}
		fCommandControl.queueCommand(fCommandControl.getCommandFactory().createMIFileExecAndSymbols(fCommandControl.getContext(), fBinaryName),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** For a remote session: "-target-select remote host:port", from the launch attributes. */
	@Execute
	public void stepRemoteConnection(RequestMonitor rm) {
		if (fBackend.getSessionType() != SessionType.REMOTE) {
			rm.done();
			return;
		}
		// Only a TCP host and port are read. CDT's own step also connects through a serial device
		// when the configuration does not choose TCP.
		Object host = fAttributes.get(IGDBLaunchConfigurationConstants.ATTR_HOST);
		Object port = fAttributes.get(IGDBLaunchConfigurationConstants.ATTR_PORT);
		if (!(host instanceof String) || !(port instanceof String)) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "The launch configuration names no remote target")); //$NON-NLS-1$
			rm.done();
			return;
		}
		fCommandControl.queueCommand(fCommandControl.getCommandFactory().createMITargetSelect(fCommandControl.getContext(),
				new String[] { "remote", host + ":" + port }), new DataRequestMonitor<MIInfo>(getExecutor(), rm)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The platform's breakpoints are set in GDB for the program, and followed. */
	@Execute
	public void stepStartTrackingBreakpoints(RequestMonitor rm) {
		MIBreakpointsManager bpmService = fTracker.getService(MIBreakpointsManager.class);
		if (bpmService == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain breakpoint service")); //$NON-NLS-1$
			rm.done();
			return;
		}
		bpmService.startTrackingBreakpoints(getContainerContext(), rm);
	}

	/** Starts the program through the processes service (not for a core file). */
	@Execute
	public void stepStartExecution(RequestMonitor rm) {
		if (fBackend.getSessionType() == SessionType.CORE) {
			rm.done();
			return;
		}
		fProcService.start(getContainerContext(), fAttributes, new DataRequestMonitor<IContainerDMContext>(getExecutor(), rm));
	}

	@Execute
	public void stepCleanupBaseSequence(RequestMonitor rm) {
		if (fTracker != null)
			fTracker.dispose();
		fTracker = null;
		fDataRequestMonitor.setData(getContainerContext());
		rm.done();
	}
}
