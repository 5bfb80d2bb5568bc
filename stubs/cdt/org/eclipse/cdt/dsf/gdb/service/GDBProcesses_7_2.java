// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_2: the processes service for GDB 7.2 and later, whose programs are GDB's inferiors.
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;

/** canRestart, inherited, answers false for a remote session. */
public class GDBProcesses_7_2 extends GDBProcesses_7_1 {

	public GDBProcesses_7_2(DsfSession session) {
		super(session);
	}

	@Override
	protected Sequence getDebugNewProcessSequence(DsfExecutor executor, boolean isInitial, IDMContext dmc, String file, Map<String, Object> attributes,
			DataRequestMonitor<IDMContext> rm) {
		return new DebugNewProcessSequence_7_2(executor, isInitial, dmc, file, attributes, rm);
	}
}
