/*
 * Processes service for the CRT debugger: it supplies the CRT new-process sequence, picks a start
 * or restart sequence from a plugin preference, answers restart and detach queries for remote
 * sessions without sending a command, and names processes in the execution data. The backend is
 * looked up once and cached in fBackend. Process names for other sessions come from the private
 * fDebuggedProcessesAndNames map of GDBProcesses_7_0, read through ReflectionUtils; core sessions
 * and the UNKNOWN_PID id take the program file name instead.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.general.ReflectionUtils;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_0;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.gdb.service.extensions.GDBProcesses_HEAD;
import org.eclipse.cdt.dsf.mi.service.IMIProcessDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Processes service that provides the CRT process sequences, special handling of restart
 * and detach for remote sessions, and the naming of processes in the execution data.
 */
@SuppressWarnings("restriction")
public class CRTGDBProcesses_HEAD extends GDBProcesses_HEAD {
	
	// dealing with dynamic processes
	private final static String		UNKNOWN_NAME					= "Unknown name";
	private final static String		FIELD_DEBUGGED_PROCESSES_AND_NAMES = "fDebuggedProcessesAndNames";
	/**
	 * An id equal to this value is never looked up in the name map; its data carries the program
	 * file name and the backend target info.
	 */
	private final static String		UNKNOWN_PID						= "42000";
	private IGDBBackend				fBackend;
	
	public CRTGDBProcesses_HEAD(DsfSession session) {
		super(session);
	}
	
	@Override
	protected Sequence getDebugNewProcessSequence(DsfExecutor executor, boolean isInitial, IDMContext dmc, String file, Map<String,Object> attributes, DataRequestMonitor<IDMContext> rm) {
		    return new CRTDebugNewProcessSequence_7_2(executor, isInitial, dmc, file, attributes, rm);
	}
	
	@Override
	protected Sequence getStartOrRestartProcessSequence(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc, Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
	
		// standard restart sequence
		if (Activator.getDefault().getPreferenceStore().getBoolean("useStandardRestartSequence")) {
			return new CRTStartOrRestartProcessSequence_7_0(executor, containerDmc, attributes, restart, rm);
		}
		
		// A preference that was never set reads as false from the preference store, so the
		// extended sequence is used unless the standard one is turned on.
		return new CRTStartOrRestartProcessSequence_7_0_Extended(executor, containerDmc, attributes, restart, rm);
	}

    	
    private IGDBBackend getBackend() {
        // The backend service is fetched on first use and kept for the lifetime of this service.
        if (fBackend == null) {
            fBackend = getServicesTracker().getService(IGDBBackend.class);
        }
        return fBackend;
    }

    @Override
    public void canRestart(IRunControl.IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm) {
        if (getBackend().getSessionType() == SessionType.REMOTE) {
        	// Special case for remote sessions.  We know we can restart, without issuing the command.
        	rm.setData(true);
            rm.done();    
        	return;
        }
        super.canRestart(containerDmc, rm);
    }

    @Override
    public void canDetachDebuggerFromProcess(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
        if (getBackend().getSessionType() == SessionType.REMOTE) {
        	// Special case for remote sessions.  We know we can't detach, without issuing the command.
        	rm.setData(false);
            rm.done();    
        	return;
        }
        super.canDetachDebuggerFromProcess(dmc, rm);
    }
    
    
    @SuppressWarnings("unchecked")
	@Override
    public void getExecutionData(IProcesses.IThreadDMContext dmc, DataRequestMonitor<IProcesses.IThreadDMData> rm) {
		// Only MI process contexts are named here; every other context goes to the base
		// implementation.
		if (dmc instanceof IMIProcessDMContext) {
            String id = ((IMIProcessDMContext) dmc).getProcId();
            String name = null;
			// Example: in a remote session with id 1234 the name comes from the map, while a core
			// session or UNKNOWN_PID takes the else branch.
			if (getBackend().getSessionType() != SessionType.CORE && !UNKNOWN_PID.equals(id)) {
				Map<String, String> map = (Map<String, String>) ReflectionUtils.getField(GDBProcesses_7_0.class, this, FIELD_DEBUGGED_PROCESSES_AND_NAMES);
                name = map.get(id);
                // An id missing from the map shows as Unknown name and is not added to the map.
                if (name == null) {
                    name = UNKNOWN_NAME;
                } else if (name.length() == 0) {
                    // An empty entry is replaced by the program's full OS path and written back,
                    // so later lookups return the path directly; fBackend is already set by the
                    // getBackend call above.
                    name = fBackend.getProgramPath().toOSString();
                    map.put(id, name);
                }
			}
			else {
                // The name is the last path segment, so a program path ending in app.elf gives
                // app.elf.
                name = getBackend().getProgramPath().lastSegment();
                id = null;
                // With any backend other than CRTGdbBackend the id stays null.
                if ( getBackend() instanceof CRTGdbBackend ) {
                	id = ((CRTGdbBackend)getBackend()).getTargetInfo();  
                }
			}
            // The result pairs the name with the id, which in the else branch is the target info
            // or null.
            rm.setData(new GDBProcesses_7_0.MIThreadDMData(name, id));
            rm.done();
        } else {
            super.getExecutionData(dmc, rm);
        }
    }
	
	
}
