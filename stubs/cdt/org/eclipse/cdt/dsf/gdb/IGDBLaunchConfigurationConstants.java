// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants: launch configuration attributes of DSF-GDB.
package org.eclipse.cdt.dsf.gdb;

public interface IGDBLaunchConfigurationConstants {

	/** The GDB to run. */
	public static final String ATTR_DEBUG_NAME = "org.eclipse.cdt.dsf.gdb.DEBUG_NAME"; //$NON-NLS-1$

	/** The GDB command file to source. */
	public static final String ATTR_GDB_INIT = "org.eclipse.cdt.dsf.gdb.GDB_INIT"; //$NON-NLS-1$

	/** The host and port of a remote target (gdbserver) over TCP. */
	public static final String ATTR_HOST = "org.eclipse.cdt.dsf.gdb.HOST"; //$NON-NLS-1$

	public static final String ATTR_PORT = "org.eclipse.cdt.dsf.gdb.PORT"; //$NON-NLS-1$

	public static final String DEBUGGER_DEBUG_NAME_DEFAULT = "gdb"; //$NON-NLS-1$

	public static final String DEBUGGER_GDB_INIT_DEFAULT = ".gdbinit"; //$NON-NLS-1$
}
