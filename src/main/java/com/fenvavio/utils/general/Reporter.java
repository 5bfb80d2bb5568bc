package com.fenvavio.utils.general;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.osgi.framework.FrameworkUtil;

/**
 * Reports to the user and to the log: the workbench status line, tracing, the error log and
 * error dialogs.
 */
@SuppressWarnings("restriction")
public class Reporter {

	/**
	 * Shows the message on the status line of the workbench window, from any thread. A null
	 * message clears the status line.
	 */
	public static void statusMessage(final String msg, final boolean isError) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			IStatusLineManager statusLine = getStatusLine();
			if (statusLine == null) {
				return;
			}
			if (msg == null) {
				statusLine.setErrorMessage(null);
				statusLine.setMessage(null);
			} else if (isError) {
				statusLine.setErrorMessage(msg);
			} else {
				statusLine.setMessage(msg);
			}
		});
	}

	// UI thread only
	private static IStatusLineManager getStatusLine() {
		IWorkbenchWindow window = Utils.getWindow();
		return (window instanceof WorkbenchWindow) ? ((WorkbenchWindow) window).getStatusLineManager() : null;
	}

	/**
	 * Prints the message when the platform debug option of that id is "true".
	 */
	public static void trace(String id, String msg) {
		if (Platform.getDebugBoolean(id)) {
			System.out.println(id + ": " + msg); //$NON-NLS-1$
		}
	}

	/** Logs to the platform log, or to standard error outside the platform. */
	public static void log(IStatus status) {
		if (FrameworkUtil.getBundle(Reporter.class) != null) {
			ILog.of(Reporter.class).log(status);
		} else {
			System.err.println(status);
		}
	}

	public static void log(Throwable e) {
		log((e instanceof CoreException) ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, Reporter.class, e.getMessage() != null ? e.getMessage() : e.toString(), e));
	}

	public static void reportException(String source, Exception e) {
		log(new Status(IStatus.ERROR, Reporter.class, source + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()), e)); //$NON-NLS-1$
	}

	/**
	 * Logs the error and shows it in an error dialog, from any thread.
	 */
	public static void reportError(final String title, final String message) {
		log(new Status(IStatus.ERROR, Reporter.class, message));
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(
					() -> MessageDialog.openError(Display.getDefault().getActiveShell(), title, message));
		}
	}

	public static int errorDialog(String title, String message, IStatus status) {
		return errorDialog(title, message, status, MessageDialog.ERROR, null);
	}

	/**
	 * Shows the status in a CRTErrorDialog, from any thread, and returns the index of the button
	 * pressed (-1 without a workbench). Without labels the kind (a MessageDialog kind) chooses the buttons: QUESTION gives
	 * Yes (0) and No (1), any other kind OK (0).
	 */
	public static int errorDialog(final String title, final String message, final IStatus status, int kind, String[] buttons) {
		final String[] labels = (buttons == null && kind == MessageDialog.QUESTION)
				? new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL } : buttons;
		final int[] answer = { -1 };
		if (!PlatformUI.isWorkbenchRunning()) {
			return answer[0];
		}
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			CRTErrorDialog dialog = new CRTErrorDialog(Display.getDefault().getActiveShell(), title, message, status, IStatus.INFO);
			dialog.setButtonLabels(labels);
			answer[0] = dialog.open();
		});
		return answer[0];
	}
}
