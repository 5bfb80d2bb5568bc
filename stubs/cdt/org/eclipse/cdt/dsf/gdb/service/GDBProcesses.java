// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBProcesses: the processes service for GDB before 7.0 (here the same as GDBProcesses_7_0).
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBProcesses extends GDBProcesses_7_0 {

	public GDBProcesses(DsfSession session) {
		super(session);
	}
}
