// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_1: the processes service for GDB 7.1 (here the same as GDBProcesses_7_0).
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBProcesses_7_1 extends GDBProcesses_7_0 {

	public GDBProcesses_7_1(DsfSession session) {
		super(session);
	}
}
