// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin: the DSF UI plug-in's log.
package org.eclipse.cdt.dsf.internal.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;

public class DsfUIPlugin {

	public static void log(IStatus status) {
		ILog.of(DsfUIPlugin.class).log(status);
	}
}
