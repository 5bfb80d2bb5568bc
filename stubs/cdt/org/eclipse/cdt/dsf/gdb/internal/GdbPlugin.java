// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.GdbPlugin: the identity and bundle context of the DSF-GDB plug-in (here the bundle that holds this class).
package org.eclipse.cdt.dsf.gdb.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class GdbPlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	/** The context of the bundle holding this class, or null when it is not started. */
	public static BundleContext getBundleContext() {
		Bundle bundle = FrameworkUtil.getBundle(GdbPlugin.class);
		return bundle != null ? bundle.getBundleContext() : null;
	}
}
