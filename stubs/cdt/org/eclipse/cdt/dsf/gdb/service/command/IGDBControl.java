// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.command.IGDBControl: the command control of a GDB session.
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

public interface IGDBControl extends IMICommandControl {

	/** Ends GDB: "-gdb-exit", and a kill when GDB does not end soon. */
	void terminate(RequestMonitor rm);

	/** Runs the launch's final sequence once all services are up. */
	void completeInitialization(RequestMonitorWithProgress rm);
}
