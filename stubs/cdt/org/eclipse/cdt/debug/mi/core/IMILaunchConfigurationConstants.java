// Stand-in for Eclipse CDT's org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants: launch configuration attributes of the older CDT/MI debugger.
package org.eclipse.cdt.debug.mi.core;

public interface IMILaunchConfigurationConstants {

	public static final String ATTR_DEBUG_NAME = "org.eclipse.cdt.debug.mi.core.DEBUG_NAME"; //$NON-NLS-1$

	public static final String ATTR_GDB_INIT = "org.eclipse.cdt.debug.mi.core.GDB_INIT"; //$NON-NLS-1$
}
