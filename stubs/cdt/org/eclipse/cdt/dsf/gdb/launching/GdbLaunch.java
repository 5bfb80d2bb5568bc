// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.GdbLaunch: the launch of a DSF-GDB debug session, owner of its executor, session and services.
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlShutdownDMEvent;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.internal.memory.GdbMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.gdb.service.GDBBackend;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The constructor makes the executor and starts the session (subclasses read both by reflection in
 * their field initializers). The launch itself terminates and disconnects: terminate() ends GDB (the
 * command control's terminate). Once GDB has ended (the command control's shutdown event), the
 * session is shut down (shutdownSession: every service of the session, the newest first; then the
 * session ends and the launch is terminated, which the launch listeners are told).
 */
public class GdbLaunch extends Launch {

	/** GDB in the launch's process list; its streams carry MI, it ends with the session. */
	private static class GDBProcess extends RuntimeProcess {
		GDBProcess(ILaunch launch, Process process, String name) {
			super(launch, process, name, null);
		}

		@Override
		protected IStreamsProxy createStreamsProxy() {
			return null;
		}

		@Override
		public boolean canTerminate() {
			return false;
		}
	}

	private DefaultDsfExecutor fExecutor;
	private DsfSession fSession;
	private DsfServicesTracker fTracker;
	private IDsfDebugServicesFactory fServiceFactory;
	private boolean fShutDown;
	private final List<RequestMonitor> fShutdownMonitors = new ArrayList<>();
	private volatile boolean fTerminated;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		fExecutor = new DefaultDsfExecutor(GdbLaunchDelegate.GDB_DEBUG_MODEL_ID);
		fSession = DsfSession.startSession(fExecutor, GdbLaunchDelegate.GDB_DEBUG_MODEL_ID);
	}

	public DsfSession getSession() {
		return fSession;
	}

	public IDsfDebugServicesFactory getServiceFactory() {
		return fServiceFactory;
	}

	public void setServiceFactory(IDsfDebugServicesFactory factory) {
		fServiceFactory = factory;
	}

	/**
	 * Opens the services tracker, makes the launch the session's ILaunch adapter (so the session's
	 * contexts adapt to it) and listens to the session.
	 */
	public void initialize() {
		try {
			fExecutor.submit(() -> {
				fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
				fSession.registerModelAdapter(ILaunch.class, this);
				fSession.addServiceEventListener(this, null);
				return null;
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			ILog.of(GdbLaunch.class).error("Cannot initialize " + this, e); //$NON-NLS-1$
		}
		fireChanged();
	}

	/** Once the services run: a memory block retrieval for the Memory view, the session's adapter. */
	public void initializeControl() throws CoreException {
		try {
			fExecutor.submit(() -> {
				ICommandControlService control = fTracker.getService(ICommandControlService.class);
				IMIProcesses procService = fTracker.getService(IMIProcesses.class);
				if (control != null && procService != null) {
					GdbMemoryBlockRetrieval retrieval = new GdbMemoryBlockRetrieval(GdbLaunchDelegate.GDB_DEBUG_MODEL_ID, getLaunchConfiguration(), fSession);
					fSession.registerModelAdapter(IMemoryBlockRetrieval.class, retrieval);
					IProcessDMContext procDmc = procService.createProcessContext(control.getContext(), ""); //$NON-NLS-1$
					retrieval.initialize((IMemoryDMContext) procService.createContainerContext(procDmc, "")); //$NON-NLS-1$
				}
				return null;
			}).get();
		} catch (InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Interrupted while initializing the launch", e)); //$NON-NLS-1$
		} catch (ExecutionException e) {
			throw e.getCause() instanceof CoreException ? (CoreException) e.getCause()
					: new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot initialize the launch", e.getCause())); //$NON-NLS-1$
		} catch (RejectedExecutionException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Debugger shut down before launch was completed.", e)); //$NON-NLS-1$
		}
	}

	/** Adds GDB to the launch's processes, with the label. */
	public void addCLIProcess(String label) throws CoreException {
		try {
			Process gdb = fExecutor.submit(() -> {
				IGDBBackend backend = fTracker.getService(IGDBBackend.class);
				return backend instanceof GDBBackend ? ((GDBBackend) backend).getProcess() : null;
			}).get();
			if (gdb != null)
				new GDBProcess(this, gdb, label);
		} catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot add the GDB process to the launch", e)); //$NON-NLS-1$
		}
	}

	@Override
	public boolean canTerminate() {
		return !fTerminated;
	}

	@Override
	public boolean isTerminated() {
		return fTerminated;
	}

	/** Ends GDB and shuts the session down; returns when that is done. */
	@Override
	public void terminate() throws DebugException {
		endSession(false);
	}

	@Override
	public boolean canDisconnect() {
		return canTerminate();
	}

	@Override
	public boolean isDisconnected() {
		return isTerminated();
	}

	/** Disconnects GDB from the target (-target-disconnect), then ends as terminate() does. */
	@Override
	public void disconnect() throws DebugException {
		endSession(true);
	}

	private void endSession(final boolean disconnect) throws DebugException {
		Query<Object> query = new Query<Object>() {
			@Override
			protected void execute(final DataRequestMonitor<Object> rm) {
				final IGDBControl control = fTracker != null ? fTracker.getService(IGDBControl.class) : null;
				if (control == null) {
					shutdownSession(rm);
					return;
				}
				// whether GDB ends or not, the session does
				final RequestMonitor terminate = new RequestMonitor(fExecutor, null) {
					@Override
					protected void handleCompleted() {
						control.terminate(new RequestMonitor(fExecutor, null) {
							@Override
							protected void handleCompleted() {
								shutdownSession(rm);
							}
						});
					}
				};
				if (disconnect)
					control.queueCommand(control.getCommandFactory().createMITargetDisconnect(control.getContext()), new DataRequestMonitor<MIInfo>(fExecutor, terminate));
				else
					terminate.done();
			}
		};
		try {
			fExecutor.execute(query);
			query.get();
		} catch (RejectedExecutionException e) {
			// the session is over
		} catch (InterruptedException | ExecutionException e) {
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED, "Error in shutting down debugger launch " + this, e)); //$NON-NLS-1$
		}
	}

	/** GDB has ended: the session ends too. */
	@DsfServiceEventHandler
	public void eventDispatched(ICommandControlShutdownDMEvent event) {
		shutdownSession(new RequestMonitor(fExecutor, null));
	}

	/**
	 * Shuts down the services of the session, the newest first, ends the session and its executor,
	 * and tells the launch listeners that the launch is terminated. Once: a later call waits for it.
	 */
	@ConfinedToDsfExecutor("getSession().getExecutor()")
	public void shutdownSession(final RequestMonitor rm) {
		if (fTerminated) {
			rm.done();
			return;
		}
		fShutdownMonitors.add(rm);
		if (fShutDown)
			return;
		fShutDown = true;
		fSession.removeServiceEventListener(this);
		shutdownServices(getServices().iterator(), new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				if (fTracker != null)
					fTracker.dispose();
				fTracker = null;
				DsfSession.endSession(fSession);
				fTerminated = true;
				for (RequestMonitor monitor : fShutdownMonitors) {
					monitor.setStatus(getStatus());
					monitor.done();
				}
				fExecutor.shutdown();
				fireTerminate();
			}
		});
	}

	/** The services of the session, the newest first. */
	private List<IDsfService> getServices() {
		List<IDsfService> services = new ArrayList<>();
		try {
			ServiceReference<?>[] refs = GdbPlugin.getBundleContext().getServiceReferences(IDsfService.class.getName(),
					"(" + IDsfService.PROP_SESSION_ID + "=" + fSession.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (refs != null) {
				Arrays.sort(refs, (a, b) -> Long.compare((Long) b.getProperty("service.id"), (Long) a.getProperty("service.id"))); //$NON-NLS-1$ //$NON-NLS-2$
				for (ServiceReference<?> ref : refs) {
					services.add((IDsfService) GdbPlugin.getBundleContext().getService(ref));
					GdbPlugin.getBundleContext().ungetService(ref);
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return services;
	}

	/** One after the other; a failure is logged and the next one is shut down all the same. */
	private void shutdownServices(final Iterator<IDsfService> services, final RequestMonitor rm) {
		if (!services.hasNext()) {
			rm.done();
			return;
		}
		final IDsfService service = services.next();
		service.shutdown(new RequestMonitor(fExecutor, null) {
			@Override
			protected void handleCompleted() {
				if (!isSuccess())
					ILog.of(GdbLaunch.class).log(getStatus());
				shutdownServices(services, rm);
			}
		});
	}
}
