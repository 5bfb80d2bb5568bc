// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin: the identity of the DSF-GDB UI plug-in and its shell.
package org.eclipse.cdt.dsf.gdb.internal.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class GdbUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb.ui"; //$NON-NLS-1$

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/** The shell of the active workbench window, else of any window; null without a workbench. */
	public static Shell getShell() {
		if (!PlatformUI.isWorkbenchRunning())
			return null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		return window != null ? window.getShell() : null;
	}
}
