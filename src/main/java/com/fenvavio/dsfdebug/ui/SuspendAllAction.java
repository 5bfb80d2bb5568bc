package com.fenvavio.dsfdebug.ui;

import com.fenvavio.dsfdebug.Activator;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.commands.ISuspendHandler;
import org.eclipse.debug.ui.actions.DebugCommandAction;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Suspends every running container of every DSF session through the session's run control. It
 * needs no init(): run() does not go through the debug context, so an action made only to run
 * once works as well. Its enablement is set by the delegate from the running state of all
 * sessions, not from the selected element.
 */
public class SuspendAllAction extends DebugCommandAction {

	private SuspendAllActionDelegate delegate;

	public SuspendAllAction(SuspendAllActionDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void run() {
		for (final DsfSession session : DsfSession.getActiveSessions()) {
			for (final IRunControl.IContainerDMContext container : DebugAllHelper.getContainers(session)) {
				try {
					session.getExecutor().execute(() -> {
						IRunControl runControl = DebugAllHelper.getRunControl(session);
						if (runControl != null && !runControl.isSuspended(container))
							runControl.suspend(container, new RequestMonitor(ImmediateExecutor.getInstance(), null));
					});
				} catch (RejectedExecutionException e) {
					// the session has ended meanwhile
				}
			}
		}
		delegate.updateEnablement();
	}

	@Override
	public void debugContextChanged(DebugContextEvent event) {
		// the delegate follows the running state
	}

	@Override
	protected Class<?> getCommandType() {
		return ISuspendHandler.class;
	}

	@Override
	public String getHelpContextId() {
		return null;
	}

	@Override
	public String getId() {
		return "com.fenvavio.dsfdebug.ui.suspendAll"; //$NON-NLS-1$
	}

	@Override
	public String getText() {
		return Messages.SuspendAllAction_0;
	}

	@Override
	public String getToolTipText() {
		return Messages.SuspendAllAction_1;
	}

	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		return Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMG_SUSPEND_ALL_DIS);
	}

	@Override
	public ImageDescriptor getHoverImageDescriptor() {
		return getImageDescriptor();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Activator.getDefault().getImageRegistry().getDescriptor(Activator.IMG_SUSPEND_ALL);
	}
}
