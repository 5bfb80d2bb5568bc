// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.IGDBBackend: the service that runs GDB.
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.core.runtime.IPath;

public interface IGDBBackend extends IMIBackend {

	IPath getGDBPath();

	/** The GDB command file to source, "" for none. */
	String getGDBInitFile();

	/** The program to debug, or null. */
	IPath getProgramPath();

	SessionType getSessionType();
}
