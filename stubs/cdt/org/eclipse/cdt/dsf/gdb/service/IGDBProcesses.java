// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.IGDBProcesses: the processes service of a GDB session.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;

public interface IGDBProcesses extends IMIProcesses {

	/** Starts the program of the container, as the launch attributes say; the monitor gets the container. */
	void start(IContainerDMContext containerDmc, Map<String, Object> attributes, DataRequestMonitor<IContainerDMContext> rm);
}
