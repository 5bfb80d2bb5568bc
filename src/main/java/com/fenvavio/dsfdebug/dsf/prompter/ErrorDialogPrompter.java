/*
 * Shows a status to the user in the plugin's own error dialog and reports back which button closed
 * it. handleStatus takes the workbench shell from the GDB UI plugin and fails if there is none. It
 * prefers an IStatus passed as the source over the status argument, and picks a dialog title from
 * its severity. It opens the dialog and wraps the dialog's return value in an OK status.
 */
package com.fenvavio.dsfdebug.dsf.prompter;

import com.fenvavio.utils.general.CRTErrorDialog;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.gdb.launching.LaunchMessages;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.swt.widgets.Shell;

public class ErrorDialogPrompter implements IStatusHandler {

	@Override	
	public Object handleStatus(IStatus status, Object source) throws CoreException
	{
		// Since we're a prompter, we should have a UI thing to talk to sooner or later
        final Shell shell = GdbUIPlugin.getShell();
        // Without a shell no dialog can be opened, so the caller gets a CoreException with code
        // 150 instead of a result.
        if (shell == null) {
            Status newStatus = new Status(IStatus.ERROR,
            		GdbUIPlugin.getUniqueIdentifier(),
                    150,
                    LaunchMessages.getString("CoreFileLaunchDelegate.No_Shell_available_in_Launch"), null); //$NON-NLS-1$
            throw new CoreException(newStatus);
        }

        // An IStatus given as the source replaces the status argument for the title, the message
        // and the returned plugin id.
        if (source instanceof IStatus)
        	status = (IStatus)source;
        
        // Convert status to a title
        int severity = status.getSeverity();
        String title = "Info";
        
        // Only INFO, WARNING and ERROR get their own title; OK, CANCEL or any other severity falls
        // to the default and shows "Info".
        switch (severity){
        case IStatus.INFO:
        	title = "Info";
        	break;
        case IStatus.WARNING:
        	title = "Warning";
        	break;
        case IStatus.ERROR:
        	title = "Error";
        	break;
        default:
        	title = "Info";
        	break;	
        }
        
        // Use our own dialog class to show the status
        CRTErrorDialog dialog = new CRTErrorDialog(shell, title, status.getMessage(), status, IStatus.INFO);
        
        int intReturn = dialog.open();
        
        // The value returned by open() travels as the status code with an empty message, so
        // callers read the user's choice through getCode().
        return new Status(IStatus.OK, status.getPlugin(), intReturn, "", null);
	}

}
