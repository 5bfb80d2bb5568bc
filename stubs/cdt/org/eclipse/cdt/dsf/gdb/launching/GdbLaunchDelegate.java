// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate: launches a DSF-GDB debug session.
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

/**
 * getLaunch makes a GdbLaunch. launch (debug mode): the GDB version, the services factory for it,
 * the services (backend, command control, processes, run control, memory, registers, disassembly,
 * breakpoints manager),
 * the launch's control part, GDB as a process of the launch, then the command control's final launch
 * sequence. A failure or a cancel cleans the launch up (cleanupLaunch).
 */
public class GdbLaunchDelegate extends LaunchConfigurationDelegate {

	public static final String GDB_DEBUG_MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	/** The services of a session, in the order they start. */
	private static final Class<?>[] SERVICES = { IMIBackend.class, ICommandControl.class, IProcesses.class, IRunControl.class, IMemory.class,
			IRegisters.class, IDisassembly.class, MIBreakpointsManager.class };

	private GdbLaunch fGdbLaunch;

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		GdbLaunch launch = new GdbLaunch(configuration, mode, null);
		launch.initialize();
		launch.setSourceLocator(getSourceLocator(configuration, launch.getSession()));
		fGdbLaunch = launch;
		return launch;
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		if (ILaunchManager.DEBUG_MODE.equals(mode))
			launchDebugSession(config, launch, monitor != null ? monitor : new NullProgressMonitor());
	}

	private void launchDebugSession(ILaunchConfiguration config, ILaunch l, IProgressMonitor monitor) throws CoreException {
		final GdbLaunch launch = (GdbLaunch) l;
		monitor.beginTask("Launching debugger session", 3); //$NON-NLS-1$
		boolean succeeded = false;
		try {
			launch.setServiceFactory(newServiceFactory(config, getGDBVersion(config)));
			await(startServices(launch, monitor), "Error in services launch sequence"); //$NON-NLS-1$
			monitor.worked(1);
			launch.initializeControl();
			launch.addCLIProcess(LaunchUtils.getGDBPath(config).lastSegment());
			monitor.worked(1);
			Query<Object> completeLaunch = new Query<Object>() {
				@Override
				protected void execute(final DataRequestMonitor<Object> rm) {
					DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), launch.getSession().getId());
					IGDBControl control = tracker.getService(IGDBControl.class);
					tracker.dispose();
					control.completeInitialization(new RequestMonitorWithProgress(ImmediateExecutor.getInstance(), monitor) {
						@Override
						protected void handleCompleted() {
							if (isCanceled())
								rm.cancel();
							else
								rm.setStatus(getStatus());
							rm.done();
						}
					});
				}
			};
			launch.getSession().getExecutor().execute(completeLaunch);
			await(completeLaunch, "Error in final launch sequence"); //$NON-NLS-1$
			succeeded = true;
		} catch (CancellationException e) {
			// canceled: cleaned up below
		} finally {
			if (!succeeded)
				cleanupLaunch();
			monitor.done();
		}
	}

	/** Creates and initializes the services one after the other, on the session's executor. */
	private Sequence startServices(final GdbLaunch launch, IProgressMonitor monitor) {
		final DsfSession session = launch.getSession();
		Sequence sequence = new Sequence(session.getExecutor(), monitor, "Starting debugger services", "Aborting debugger services startup", null) { //$NON-NLS-1$ //$NON-NLS-2$
			@Override
			public Step[] getSteps() {
				// Only the eight services listed in SERVICES are created and started, one step
				// each, in that order. CDT's own services launch sequence also creates others,
				// such as the stack, expressions, modules and source lookup services.
				Step[] steps = new Step[SERVICES.length];
				for (int i = 0; i < steps.length; i++) {
					final Class<?> type = SERVICES[i];
					steps[i] = new Step() {
						@Override
						public void execute(RequestMonitor rm) {
							Object service = launch.getServiceFactory().createService(type, session, launch.getLaunchConfiguration());
							if (service instanceof IDsfService) {
								((IDsfService) service).initialize(rm);
							} else {
								rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No " + type.getSimpleName() + " service")); //$NON-NLS-1$ //$NON-NLS-2$
								rm.done();
							}
						}
					};
				}
				return steps;
			}
		};
		session.getExecutor().execute(sequence);
		return sequence;
	}

	private static void await(Future<?> future, String message) throws DebugException {
		try {
			future.get();
		} catch (InterruptedException e) {
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.INTERNAL_ERROR, "Interrupted Exception in dispatch thread", e)); //$NON-NLS-1$
		} catch (ExecutionException e) {
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED, message, e.getCause()));
		}
	}

	/** Runs "<gdb> --version". */
	protected String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		return LaunchUtils.getGDBVersion(config);
	}

	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		return newServiceFactory(version);
	}

	protected IDsfDebugServicesFactory newServiceFactory(String version) {
		return new GdbDebugServicesFactory(version);
	}

	/** Shuts down the session of the launch made by getLaunch, and waits for that. */
	protected void cleanupLaunch() throws DebugException {
		final GdbLaunch launch = fGdbLaunch;
		if (launch == null)
			return;
		Query<Object> query = new Query<Object>() {
			@Override
			protected void execute(DataRequestMonitor<Object> rm) {
				launch.shutdownSession(rm);
			}
		};
		try {
			launch.getSession().getExecutor().execute(query);
			query.get();
		} catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED, "Error in shutting down debugger launch " + launch, e)); //$NON-NLS-1$
		}
	}

	/** A source lookup director of the configuration (its memento, or the defaults) that looks up file names. */
	protected ISourceLocator getSourceLocator(ILaunchConfiguration configuration, DsfSession session) throws CoreException {
		AbstractSourceLookupDirector director = new AbstractSourceLookupDirector() {
			@Override
			public void initializeParticipants() {
				// Only a String object gets a source name, which is the string itself. CDT's DSF
				// source lookup director also resolves the debug session's stack frame contexts to
				// source names.
				addParticipants(new ISourceLookupParticipant[] { new AbstractSourceLookupParticipant() {
					@Override
					public String getSourceName(Object object) {
						return object instanceof String ? (String) object : null;
					}
				} });
			}
		};
		String memento = configuration.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO, (String) null);
		if (memento == null)
			director.initializeDefaults(configuration);
		else
			director.initializeFromMemento(memento, configuration);
		return director;
	}
}
