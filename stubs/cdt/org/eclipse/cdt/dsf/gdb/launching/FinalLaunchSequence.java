// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence: the steps that set GDB up once the services run and start the program.
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FinalLaunchSequence extends ReflectionSequence {

	private final DsfSession fSession;
	private final Map<String, Object> fAttributes;
	private IGDBControl fCommandControl;
	private IGDBBackend fGDBBackend;
	private IMIProcesses fProcService;
	private CommandFactory fCommandFactory;
	private DsfServicesTracker fTracker;

	public FinalLaunchSequence(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session.getExecutor(), rm, "Configuring GDB", "Aborting configuring GDB"); //$NON-NLS-1$ //$NON-NLS-2$
		fSession = session;
		fAttributes = attributes;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		if (GROUP_TOP_LEVEL.equals(group))
			return new String[] { "stepInitializeFinalLaunchSequence", //$NON-NLS-1$
					"stepSetTargetAsync", //$NON-NLS-1$
					"stepSourceGDBInitFile", //$NON-NLS-1$
					"stepNewProcess", //$NON-NLS-1$
					"stepCleanup" }; //$NON-NLS-1$
		return null;
	}

	/** The launch configuration's attributes. */
	protected Map<String, Object> getAttributes() {
		return fAttributes;
	}

	@Execute
	public void stepInitializeFinalLaunchSequence(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		fGDBBackend = fTracker.getService(IGDBBackend.class);
		fCommandControl = fTracker.getService(IGDBControl.class);
		fProcService = fTracker.getService(IMIProcesses.class);
		if (fGDBBackend == null || fCommandControl == null || fProcService == null) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain the GDB services")); //$NON-NLS-1$
		} else {
			fCommandFactory = fCommandControl.getCommandFactory();
		}
		rm.done();
	}

	@RollBack("stepInitializeFinalLaunchSequence")
	public void rollBackInitializeFinalLaunchSequence(RequestMonitor rm) {
		stepCleanup(rm);
	}

	/** Sources the GDB command file, if one is set; only the default one may be missing. */
	@Execute
	public void stepSourceGDBInitFile(final RequestMonitor rm) {
		final String gdbinitFile = fGDBBackend.getGDBInitFile();
		if (gdbinitFile == null || gdbinitFile.isEmpty()) {
			rm.done();
			return;
		}
		fCommandControl.queueCommand(fCommandFactory.createCLISource(fCommandControl.getContext(), gdbinitFile),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleError() {
						if (IGDBLaunchConfigurationConstants.DEBUGGER_GDB_INIT_DEFAULT.equals(gdbinitFile))
							rm.done();
						else
							super.handleError();
					}
				});
	}

	/**
	 * "-gdb-set mi-async on" (GDB 7.8 and later), before GDB connects to a target: GDB then takes
	 * commands, as -exec-interrupt, while the target runs.
	 */
	@Execute
	public void stepSetTargetAsync(RequestMonitor rm) {
		fCommandControl.queueCommand(fCommandFactory.createMIGDBSetMIAsync(fCommandControl.getContext(), true), new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	/** Debugs the program through the processes service (which connects a remote target and starts it). */
	@Execute
	public void stepNewProcess(RequestMonitor rm) {
		IPath program = fGDBBackend.getProgramPath();
		fProcService.debugNewProcess(fCommandControl.getContext(), program != null ? program.toOSString() : "", fAttributes, //$NON-NLS-1$
				new DataRequestMonitor<IDMContext>(getExecutor(), rm));
	}

	@Execute
	public void stepCleanup(RequestMonitor rm) {
		if (fTracker != null)
			fTracker.dispose();
		fTracker = null;
		rm.done();
	}
}
