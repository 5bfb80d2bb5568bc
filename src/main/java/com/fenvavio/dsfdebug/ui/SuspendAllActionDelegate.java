/*
 * Drives the suspend-all toolbar button. init creates a SuspendAllAction once, starts it disabled
 * and listens for launches and debug-context changes. run executes it and copies its enablement to
 * the button, and the button is enabled only while something is still running.
 */
package com.fenvavio.dsfdebug.ui;

import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The action delegate class for the "suspend all" toolbar button.
 */
public class SuspendAllActionDelegate extends AbstractDebugAllActionDelegate {

    public SuspendAllActionDelegate() {
        super();
    }

    @Override
	public void init(IWorkbenchWindow window) {
        getLaunchManager().addLaunchListener(this);
        
        // The guard means repeated init calls create one action and register one debug context
        // listener, while the launch listener above is added on every call.
        if (debugAllAction == null) {
            debugAllAction = new SuspendAllAction(this);
            
            debugAllAction.init(window);
            debugAllAction.setEnabled(false);
            
            DebugUITools.getDebugContextManager().addDebugContextListener(this);
        }
    }

    @Override
	public void dispose() {
        DebugUITools.getDebugContextManager().removeDebugContextListener(this);
        
        super.dispose();
    }

	@Override
	public void run(IAction action) {
		if (debugAllAction != null) {
		    debugAllAction.run();
		    // Copies the inner action's enablement after it runs, so the toolbar button matches
		    // the state that the run left behind.
		    action.setEnabled(debugAllAction.isEnabled());
		    myAction = action;
		}
	}

	@Override
	boolean runningStateToEnablement(DebugAllHelper.RunningStates runningState) {
		switch (runningState) {
        case ALL_RUNNING:
            return true;
        case ALL_SUSPENDED:
            return false;
        case SOME_RUNNING:
            return true;
        case NOTHING_BEING_DEBUGGED:
            return false;
        default:
            assert false: Messages.SuspendAllActionDelegate_0
                  + runningState;
            return false;
		}
	}
}
