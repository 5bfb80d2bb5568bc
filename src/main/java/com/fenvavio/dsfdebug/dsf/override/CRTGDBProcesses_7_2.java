package com.fenvavio.dsfdebug.dsf.override;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_2;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Processes service that provides the CRT DebugNewProcess and StartOrRestartProcess sequences
 * and special handling of restart and detach for remote sessions.
 */
@SuppressWarnings("restriction")
public class CRTGDBProcesses_7_2 extends GDBProcesses_7_2 {
    /**
     * Cached by getBackend on first use.
     */
    private IGDBBackend fBackend;

	public CRTGDBProcesses_7_2(DsfSession session) {
		super(session);
	}
	
	@Override
	protected Sequence getDebugNewProcessSequence(DsfExecutor executor, boolean isInitial, IDMContext dmc, String file, Map<String,Object> attributes, DataRequestMonitor<IDMContext> rm) {
		    // Replaces the default new-process sequence with the CRT one.
		    return new CRTDebugNewProcessSequence_7_2(executor, isInitial, dmc, file, attributes, rm);
	}

	@Override
	protected Sequence getStartOrRestartProcessSequence(DsfExecutor executor, IRunControl.IContainerDMContext containerDmc, Map<String, Object> attributes, boolean restart, DataRequestMonitor<IRunControl.IContainerDMContext> rm) {
		// The restart flag is passed through unchanged, so one sequence covers both start and
		// restart.
		return new CRTStartOrRestartProcessSequence_7_0(executor, containerDmc, attributes, restart, rm);
	}
    
    /**
     * Looks the backend up once. A null result is looked up again on the next call.
     */
    private IGDBBackend getBackend() {
        if (fBackend == null) {
            fBackend = getServicesTracker().getService(IGDBBackend.class);
        }
        return fBackend;
    }

    @Override
    public void canRestart(IRunControl.IContainerDMContext containerDmc, DataRequestMonitor<Boolean> rm) {
        // Remote sessions answer true without sending any command to GDB.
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
        // Remote sessions answer false, so detach is never offered for them.
        if (getBackend().getSessionType() == SessionType.REMOTE) {
        	// Special case for remote sessions.  We know we can't detach, without issuing the command.
        	rm.setData(false);
            rm.done();    
        	return;
        }
        super.canDetachDebuggerFromProcess(dmc, rm);
    }
}
