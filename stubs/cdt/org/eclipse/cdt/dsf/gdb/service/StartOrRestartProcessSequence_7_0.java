// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.StartOrRestartProcessSequence_7_0: the steps that start or restart the program: stop-at-main breakpoint, console, run or continue.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.InferiorRuntimeProcess;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;

/** The request monitor gets the container. */
public class StartOrRestartProcessSequence_7_0 extends ReflectionSequence {

	private final IContainerDMContext fContainerDmc;
	private final Map<String, Object> fAttributes;
	private final boolean fRestart;
	private final DataRequestMonitor<IContainerDMContext> fDataRequestMonitor;
	private DsfServicesTracker fTracker;
	private IGDBControl fCommandControl;
	private CommandFactory fCommandFactory;
	private IGDBBackend fBackend;

	public StartOrRestartProcessSequence_7_0(DsfExecutor executor, IContainerDMContext containerDmc, Map<String, Object> attributes, boolean restart,
			DataRequestMonitor<IContainerDMContext> rm) {
		super(executor, rm);
		fContainerDmc = containerDmc;
		fAttributes = attributes;
		fRestart = restart;
		fDataRequestMonitor = rm;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		// Unlike CDT's sequence, which also has steps that set up and turn off reverse debugging,
		// this order has no reverse-debugging steps.
		if (GROUP_TOP_LEVEL.equals(group))
			return new String[] { "stepInitializeBaseSequence", //$NON-NLS-1$
					"stepInsertStopOnMainBreakpoint", //$NON-NLS-1$
					"stepInitializeInputOutput", //$NON-NLS-1$
					"stepCreateConsole", //$NON-NLS-1$
					"stepRunProgram", //$NON-NLS-1$
					"stepCleanupBaseSequence" }; //$NON-NLS-1$
		return null;
	}

	protected IContainerDMContext getContainerContext() {
		return fContainerDmc;
	}

	@Execute
	public void stepInitializeBaseSequence(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), getContainerContext().getSessionId());
		fCommandControl = fTracker.getService(IGDBControl.class);
		fBackend = fTracker.getService(IGDBBackend.class);
		if (fCommandControl == null || fBackend == null)
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain service")); //$NON-NLS-1$
		else
			fCommandFactory = fCommandControl.getCommandFactory();
		rm.done();
	}

	@RollBack("stepInitializeBaseSequence")
	public void rollBackInitializeBaseSequence(RequestMonitor rm) {
		if (fTracker != null)
			fTracker.dispose();
		fTracker = null;
		rm.done();
	}

	/** A temporary breakpoint at the stop symbol (default "main"), when the launch stops there. */
	@Execute
	public void stepInsertStopOnMainBreakpoint(RequestMonitor rm) {
		Object stop = fAttributes.get(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN);
		if (!(stop instanceof Boolean ? (Boolean) stop : ICDTLaunchConfigurationConstants.DEBUGGER_STOP_AT_MAIN_DEFAULT)) {
			rm.done();
			return;
		}
		Object symbol = fAttributes.get(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL);
		String location = symbol instanceof String && !((String) symbol).isEmpty() ? (String) symbol
				: ICDTLaunchConfigurationConstants.DEBUGGER_STOP_AT_MAIN_SYMBOL_DEFAULT;
		fCommandControl.queueCommand(fCommandFactory.createMIBreakInsert(getContainerContext(), true, false, null, 0, location, 0),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** No pseudo-terminal here: the program's output comes as GDB's target output (stepCreateConsole). */
	@Execute
	public void stepInitializeInputOutput(RequestMonitor rm) {
		// An empty step here. For a local program, CDT's step sets a pseudo-terminal as the
		// program's terminal when the platform supports one.
		rm.done();
	}

	/**
	 * Adds the program to the launch as an InferiorRuntimeProcess of an MIInferiorProcess, unless the
	 * session is remote (the server has the program's output).
	 */
	@Execute
	public void stepCreateConsole(RequestMonitor rm) {
		if (fBackend.getSessionType() == SessionType.REMOTE) {
			rm.done();
			return;
		}
		ILaunch launch = getContainerContext().getAdapter(ILaunch.class);
		if (launch == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No launch for session " + getContainerContext().getSessionId())); //$NON-NLS-1$
			rm.done();
			return;
		}
		Map<String, String> attributes = new HashMap<>();
		IMIContainerDMContext container = DMContexts.getAncestorOfType(getContainerContext(), IMIContainerDMContext.class);
		if (container != null)
			attributes.put(GdbPlugin.PLUGIN_ID + ".inferiorGroupId", container.getGroupId()); //$NON-NLS-1$
		IPath program = fBackend.getProgramPath();
		new InferiorRuntimeProcess(launch, new MIInferiorProcess(getContainerContext(), fCommandControl), program != null ? program.toOSString() : "", //$NON-NLS-1$
				attributes);
		rm.done();
	}

	/** "-exec-continue" when useContinueCommand() says so, else "-exec-run". */
	@Execute
	public void stepRunProgram(RequestMonitor rm) {
		ICommand<MIInfo> command = useContinueCommand() ? fCommandFactory.createMIExecContinue(getContainerContext())
				: fCommandFactory.createMIExecRun(getContainerContext());
		fCommandControl.queueCommand(command, new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** The program of a remote target is there already: it is continued, unless restarted. */
	protected boolean useContinueCommand() {
		return !fRestart && fBackend.getSessionType() == SessionType.REMOTE;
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
