package com.fenvavio.dsfdebug.ui;

import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.utils.general.ProcessUtils;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.ui.actions.DebugCommandAction;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the toolbar actions on everything being debugged. The constructor registers nothing: a
 * subclass's init makes the wrapped action (debugAllAction) and adds the listeners. The wrapped
 * action and the toolbar button (myAction, handed over with the first selection) are enabled as
 * runningStateToEnablement says for the running state of all sessions, updated when a launch is
 * added, changed, terminated or removed and when the debug context changes.
 */
public abstract class AbstractDebugAllActionDelegate implements IWorkbenchWindowActionDelegate, IDebugContextListener, ILaunchesListener2 {

	DebugCommandAction debugAllAction;
	IAction myAction;

	ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	abstract boolean runningStateToEnablement(DebugAllHelper.RunningStates runningState);

	/**
	 * Asks the sessions for the running state off the UI thread and their executors (a launch event
	 * may come on one), then sets the enablement in the UI thread.
	 */
	private final Job updateJob = Job.createSystem("Update debug all actions", monitor -> { //$NON-NLS-1$
		boolean enabled = runningStateToEnablement(DebugAllHelper.getRunningState());
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			if (debugAllAction != null)
				debugAllAction.setEnabled(enabled);
			if (myAction != null)
				myAction.setEnabled(enabled);
		});
	});

	void updateEnablement() {
		updateJob.schedule();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (myAction == null) {
			myAction = action;
			updateEnablement();
		}
	}

	@Override
	public void debugContextChanged(DebugContextEvent event) {
		updateEnablement();
	}

	@Override
	public void launchesAdded(ILaunch[] launches) {
		updateEnablement();
	}

	@Override
	public void launchesChanged(ILaunch[] launches) {
		updateEnablement();
	}

	@Override
	public void launchesTerminated(ILaunch[] launches) {
		updateEnablement();
	}

	@Override
	public void launchesRemoved(ILaunch[] launches) {
		updateEnablement();
	}

	@Override
	public void dispose() {
		getLaunchManager().removeLaunchListener(this);
		if (debugAllAction != null)
			debugAllAction.dispose();
		debugAllAction = null;
	}

	/** Ends the probe server, by its image name. */
	void killRedlinkServer() {
		try {
			ProcessUtils.killTask(RedlinkServerClient.REDLINK_SERVER_EXE);
		} catch (Exception e) {
			Reporter.log(e);
		}
	}
}
