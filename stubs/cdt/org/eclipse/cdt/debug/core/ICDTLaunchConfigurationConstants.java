// Stand-in for Eclipse CDT's org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants: launch configuration attributes of C/C++ launches.
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {

	public static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$

	/** The program to debug, absolute or relative to the project. */
	public static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$

	public static final String ATTR_DEBUGGER_START_MODE = "org.eclipse.cdt.launch.DEBUGGER_START_MODE"; //$NON-NLS-1$

	public static final String DEBUGGER_MODE_RUN = "run"; //$NON-NLS-1$

	public static final String DEBUGGER_MODE_REMOTE = "remote"; //$NON-NLS-1$

	public static final String DEBUGGER_MODE_CORE = "core"; //$NON-NLS-1$

	/** Whether the program first stops at a symbol (boolean). */
	public static final String ATTR_DEBUGGER_STOP_AT_MAIN = "org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN"; //$NON-NLS-1$

	public static final String ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL = "org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN_SYMBOL"; //$NON-NLS-1$

	public static final boolean DEBUGGER_STOP_AT_MAIN_DEFAULT = true;

	public static final String DEBUGGER_STOP_AT_MAIN_SYMBOL_DEFAULT = "main"; //$NON-NLS-1$
}
