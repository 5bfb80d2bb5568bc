// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdapters: the adapters of one GDB session and its launch.
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

import org.eclipse.cdt.debug.core.model.ISteppingModeTarget;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.StepType;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.gdb.internal.ui.actions.GdbSteppingModeTarget;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IRequest;
import org.eclipse.debug.core.commands.IDebugCommandHandler;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.IRestartHandler;
import org.eclipse.debug.core.commands.IResumeHandler;
import org.eclipse.debug.core.commands.IStepIntoHandler;
import org.eclipse.debug.core.commands.IStepOverHandler;
import org.eclipse.debug.core.commands.IStepReturnHandler;
import org.eclipse.debug.core.commands.ISuspendHandler;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * The model adapters are registered with the session, so the session's contexts (and the Debug
 * view's elements that wrap them) adapt to them: the view model adapter (IViewerInputProvider),
 * the stepping controller and mode, and the debug command handlers. The launch's adapters are the
 * model adapters that serve the given launch adapter types. Both are made by the overridable
 * createModelAdapter / createLaunchAdapter, which the constructor calls.
 */
@SuppressWarnings("restriction")
public class GdbSessionAdapters {

	private final DsfSession fSession;
	private final Map<Class<?>, Object> fModelAdapters = new LinkedHashMap<>();
	private final Map<Class<?>, Object> fLaunchAdapters = new HashMap<>();

	public GdbSessionAdapters(ILaunch launch, DsfSession session, Class<?>[] launchAdapterTypes) {
		fSession = session;
		for (Class<?> type : getModelAdapters()) {
			Object adapter = createModelAdapter(type, launch, session);
			if (adapter != null) {
				fModelAdapters.put(type, adapter);
				session.registerModelAdapter(type, adapter);
			}
		}
		for (Class<?> type : launchAdapterTypes) {
			Object adapter = createLaunchAdapter(type, launch, session);
			if (adapter != null)
				fLaunchAdapters.put(type, adapter);
		}
	}

	/** The types registered as session model adapters, in the order they are made. */
	protected List<Class<?>> getModelAdapters() {
		// This stub registers ten model adapter types. CDT's own list is longer and registers
		// further adapters with the session beyond the command handlers made here.
		return new ArrayList<>(Arrays.asList(SteppingController.class, IViewerInputProvider.class, ISteppingModeTarget.class,
				IResumeHandler.class, ISuspendHandler.class, IStepOverHandler.class, IStepIntoHandler.class, IStepReturnHandler.class,
				ITerminateHandler.class, IRestartHandler.class));
	}

	protected Object createModelAdapter(Class<?> adapterType, ILaunch launch, DsfSession session) {
		if (SteppingController.class.equals(adapterType))
			return new SteppingController(session);
		if (IViewerInputProvider.class.equals(adapterType))
			return new GdbViewModelAdapter(session, getSteppingController());
		if (ISteppingModeTarget.class.equals(adapterType))
			return new GdbSteppingModeTarget(session);
		if (IResumeHandler.class.equals(adapterType))
			return new ResumeCommand(session);
		if (ISuspendHandler.class.equals(adapterType))
			return new SuspendCommand(session);
		if (IStepOverHandler.class.equals(adapterType))
			return new StepOverCommand(session);
		if (IStepIntoHandler.class.equals(adapterType))
			return new StepIntoCommand(session);
		if (IStepReturnHandler.class.equals(adapterType))
			return new StepReturnCommand(session);
		if (ITerminateHandler.class.equals(adapterType))
			return new TerminateCommand(session);
		if (IRestartHandler.class.equals(adapterType))
			return new RestartCommand(session, launch);
		return null;
	}

	/** The launch's adapter of the type: the view model adapter when it is one. */
	protected Object createLaunchAdapter(Class<?> adapterType, ILaunch launch, DsfSession session) {
		Object vmAdapter = getModelAdapter(IViewerInputProvider.class);
		return adapterType.isInstance(vmAdapter) ? vmAdapter : null;
	}

	protected Object getModelAdapter(Class<?> adapterType) {
		return fModelAdapters.get(adapterType);
	}

	protected SteppingController getSteppingController() {
		return (SteppingController) getModelAdapter(SteppingController.class);
	}

	@SuppressWarnings("unchecked")
	public <T> T getLaunchAdapter(Class<T> adapterType) {
		return (T) fLaunchAdapters.get(adapterType);
	}

	public void dispose() {
		for (Map.Entry<Class<?>, Object> entry : fModelAdapters.entrySet()) {
			fSession.unregisterModelAdapter(entry.getKey());
			if (entry.getValue() instanceof AbstractVMAdapter)
				((AbstractVMAdapter) entry.getValue()).dispose();
			else if (entry.getValue() instanceof SteppingController)
				((SteppingController) entry.getValue()).dispose();
		}
		fModelAdapters.clear();
		fLaunchAdapters.clear();
	}

	private interface Check<S, C> {
		void run(S service, C context, DataRequestMonitor<Boolean> rm);
	}

	private interface Action<S, C> {
		void run(S service, C context, RequestMonitor rm);
	}

	/**
	 * A debug command on the one selected element of the session: its context of type C goes, on
	 * the executor, to the service S. Without that element, context or service it is disabled.
	 */
	private static class DsfCommand<C extends IDMContext, S> implements IDebugCommandHandler {
		private final DsfSession fSession;
		private final Class<C> fContextType;
		private final Class<S> fServiceType;
		private final Check<S, C> fCanExecute;
		private final Action<S, C> fExecute;

		DsfCommand(DsfSession session, Class<C> contextType, Class<S> serviceType, Check<S, C> canExecute, Action<S, C> execute) {
			fSession = session;
			fContextType = contextType;
			fServiceType = serviceType;
			fCanExecute = canExecute;
			fExecute = execute;
		}

		@Override
		public void canExecute(final IEnabledStateRequest request) {
			run(request, (service, context) -> fCanExecute.run(service, context, new DataRequestMonitor<Boolean>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					request.setEnabled(isSuccess() && Boolean.TRUE.equals(getData()));
					request.done();
				}
			}));
		}

		@Override
		public boolean execute(final IDebugCommandRequest request) {
			run(request, (service, context) -> fExecute.run(service, context, new RequestMonitor(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					if (!isSuccess())
						request.setStatus(getStatus());
					request.done();
				}
			}));
			return false;
		}

		private void run(final IDebugCommandRequest request, final BiConsumer<S, C> command) {
			Object[] elements = request.getElements();
			IDMContext dmc = elements.length == 1 && elements[0] instanceof IDMVMContext ? ((IDMVMContext) elements[0]).getDMContext() : null;
			final C context = dmc != null && dmc.getSessionId().equals(fSession.getId()) ? DMContexts.getAncestorOfType(dmc, fContextType) : null;
			try {
				fSession.getExecutor().execute(() -> {
					DsfServicesTracker tracker = new DsfServicesTracker(FrameworkUtil.getBundle(GdbSessionAdapters.class).getBundleContext(), fSession.getId());
					S service = tracker.getService(fServiceType);
					tracker.dispose();
					if (context != null && service != null)
						command.accept(service, context);
					else
						fail(request, "No " + fServiceType.getSimpleName() + " or context for " + Arrays.toString(elements)); //$NON-NLS-1$ //$NON-NLS-2$
				});
			} catch (RejectedExecutionException e) {
				fail(request, "Session " + fSession.getId() + " is over"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		private static void fail(IRequest request, String message) {
			if (request instanceof IEnabledStateRequest)
				((IEnabledStateRequest) request).setEnabled(false);
			else
				request.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.gdb.ui", message)); //$NON-NLS-1$
			request.done();
		}
	}

	private static class ResumeCommand extends DsfCommand<IExecutionDMContext, IRunControl> implements IResumeHandler {
		ResumeCommand(DsfSession session) {
			super(session, IExecutionDMContext.class, IRunControl.class, IRunControl::canResume, IRunControl::resume);
		}
	}

	private static class SuspendCommand extends DsfCommand<IExecutionDMContext, IRunControl> implements ISuspendHandler {
		SuspendCommand(DsfSession session) {
			super(session, IExecutionDMContext.class, IRunControl.class, IRunControl::canSuspend, IRunControl::suspend);
		}
	}

	/** A step by source line, or by instruction when the session's stepping mode says so. */
	private static class StepCommand extends DsfCommand<IExecutionDMContext, IRunControl> {
		StepCommand(DsfSession session, StepType line, StepType instruction) {
			// Both lambdas here call IRunControl.canStep and IRunControl.step directly on the
			// executor, so steps are neither queued nor throttled. In CDT the step commands hand
			// the step to the session's SteppingController, which queues it; the
			// SteppingController in these stubs has no such queue.
			super(session, IExecutionDMContext.class, IRunControl.class,
					(runControl, context, rm) -> runControl.canStep(context, stepType(session, line, instruction), rm),
					(runControl, context, rm) -> runControl.step(context, stepType(session, line, instruction), rm));
		}

		private static StepType stepType(DsfSession session, StepType line, StepType instruction) {
			Object mode = session.getModelAdapter(ISteppingModeTarget.class);
			return mode instanceof ISteppingModeTarget && ((ISteppingModeTarget) mode).isInstructionSteppingEnabled() ? instruction : line;
		}
	}

	private static class StepOverCommand extends StepCommand implements IStepOverHandler {
		StepOverCommand(DsfSession session) {
			super(session, StepType.STEP_OVER, StepType.INSTRUCTION_STEP_OVER);
		}
	}

	private static class StepIntoCommand extends StepCommand implements IStepIntoHandler {
		StepIntoCommand(DsfSession session) {
			super(session, StepType.STEP_INTO, StepType.INSTRUCTION_STEP_INTO);
		}
	}

	private static class StepReturnCommand extends StepCommand implements IStepReturnHandler {
		StepReturnCommand(DsfSession session) {
			super(session, StepType.STEP_RETURN, StepType.INSTRUCTION_STEP_RETURN);
		}
	}

	/** Terminates the selected element's process; the launch itself keeps the platform's terminate. */
	private static class TerminateCommand extends DsfCommand<IProcessDMContext, IProcesses> implements ITerminateHandler {
		TerminateCommand(DsfSession session) {
			super(session, IProcessDMContext.class, IProcesses.class, IProcesses::canTerminate, IProcesses::terminate);
		}
	}

	/** Restarts the selected element's container with the attributes of the launch configuration. */
	private static class RestartCommand extends DsfCommand<IContainerDMContext, IProcesses> implements IRestartHandler {
		RestartCommand(DsfSession session, ILaunch launch) {
			super(session, IContainerDMContext.class, IProcesses.class, IProcesses::canRestart, (processes, context, rm) -> {
				try {
					processes.restart(context, launch.getLaunchConfiguration().getAttributes(), new DataRequestMonitor<IContainerDMContext>(ImmediateExecutor.getInstance(), rm));
				} catch (CoreException e) {
					rm.setStatus(e.getStatus());
					rm.done();
				}
			});
		}
	}
}
