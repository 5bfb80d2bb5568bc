// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IProcesses: the processes and threads service.
package org.eclipse.cdt.dsf.debug.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * canRestart and restart are declared here for the Restart command; in CDT they belong to the GDB
 * processes service, whose interface inherits them from here.
 */
public interface IProcesses extends IDsfService {

	/** A thread of the OS. */
	public interface IThreadDMContext extends IDMContext {
	}

	/** A process of the OS. */
	public interface IProcessDMContext extends IThreadDMContext {
	}

	public interface IThreadDMData extends IDMData {
		String getName();

		String getId();

		boolean isDebuggerAttached();
	}

	void getExecutionData(IThreadDMContext dmc, DataRequestMonitor<IThreadDMData> rm);

	/** The contexts (containers) the debugger is attached to. */
	void getProcessesBeingDebugged(IDMContext dmc, DataRequestMonitor<IDMContext[]> rm);

	void canDetachDebuggerFromProcess(IDMContext dmc, DataRequestMonitor<Boolean> rm);

	/** Starts debugging the program file; the monitor gets the new container. */
	void debugNewProcess(IDMContext dmc, String file, Map<String, Object> attributes, DataRequestMonitor<IDMContext> rm);

	void canTerminate(IThreadDMContext thread, DataRequestMonitor<Boolean> rm);

	void terminate(IThreadDMContext thread, RequestMonitor requestMonitor);

	void canRestart(IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm);

	/** Restarts the program with the launch attributes; the monitor gets the new container. */
	void restart(IContainerDMContext containerDmc, Map<String, Object> attributes, DataRequestMonitor<IContainerDMContext> rm);
}
