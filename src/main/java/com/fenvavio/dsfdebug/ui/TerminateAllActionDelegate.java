/*
 * Hooks the terminate-all toolbar button onto a TerminateAllAction that init creates once. run
 * shows a warning dialog when that action is disabled. Otherwise it terminates every target, and
 * when the first GDB launch came from the CRT configuration handler it first suspends all targets
 * and afterwards kills the LinkServer. The button is enabled in every listed running state except
 * when nothing is being debugged.
 */
package com.fenvavio.dsfdebug.ui;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.commands.actions.TerminateAllAction;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action delegate to hook the "stop/terminate all" toolbar action.
 */
public class TerminateAllActionDelegate extends AbstractDebugAllActionDelegate {

    public TerminateAllActionDelegate() {
    	super();
    }

    @Override
	public void init(IWorkbenchWindow window) {
        getLaunchManager().addLaunchListener(this);

        if (debugAllAction == null) {
            debugAllAction = new TerminateAllAction();
            debugAllAction.init(window);
        }
    }

	/* (non-Javadoc)
	* @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	*/
	@Override
	public void run(IAction action) {
		if (debugAllAction != null) {
		    // A disabled action means there is nothing to terminate, so the user gets a warning
		    // dialog naming the action instead of a silent no-op, and the button is set back to
		    // disabled.
		    if (!debugAllAction.isEnabled()) {
		        String msg = NLS.bind(Messages.TerminateAllActionDelegate_0, debugAllAction.getText()); 
		        Reporter.errorDialog(debugAllAction.getText(), msg, 
		                             new Status(IStatus.WARNING, Activator.getDefault().getPluginID(), msg + "\n\n" //$NON-NLS-1$
		                                        + Messages.TerminateAllActionDelegate_2));
		        action.setEnabled(debugAllAction.isEnabled());
		    } else {
			    if (isLinkServer()) {
			        // Suspend all targets first, then terminate them and kill the LinkServer.
	                new SuspendAllAction(new SuspendAllActionDelegate()).run();

	                debugAllAction.run();
	                
	                killRedlinkServer();
			    } else {
			        debugAllAction.run();
			    }
	            
	            updateEnablement();
		    }
		    
		    myAction = action;
		}
	}
	
	// Checks whether the first GDB launch was started by the CRT launch configuration handler.
	private boolean isLinkServer() {
        // Stays null when no launch is a GdbLaunch; equals on the constant then returns false, so
        // the plain terminate path is taken.
        String handler = null;
        // Take the handler of the first GDB launch found
        for (ILaunch l : getLaunchManager().getLaunches()) {
            // Only the first GdbLaunch is consulted, so later GDB launches with a different
            // handler do not change the answer.
            if (l instanceof GdbLaunch) {
                handler = l.getAttribute("launch.config.handler"); //$NON-NLS-1$
                break;
            }
        }
        
		return "com.fenvavio.ctrlcenter.launch.CRTLaunchConfigHandler".equals(handler); //$NON-NLS-1$
	}


	/*
	* (non-Javadoc)
	* @see org.eclipse.debug.ui.contexts.IDebugContextListener#debugContextChanged(org.eclipse.debug.ui.contexts.DebugContextEvent)
	*/
	@Override
	public void debugContextChanged(DebugContextEvent event) {
	}

	@Override
	boolean runningStateToEnablement(DebugAllHelper.RunningStates runningState) {
		switch (runningState) {
		case ALL_RUNNING:
			return true;
		case ALL_SUSPENDED:
			return true;
		case SOME_RUNNING:
			return true;
		case NOTHING_BEING_DEBUGGED:
			return false;
		default:
			// An unknown state trips the assertion when assertions are enabled, and otherwise
			// falls through to disabled.
			assert false: Messages.TerminateAllActionDelegate_1
						  + runningState;
			return false;
		}
	}
}
