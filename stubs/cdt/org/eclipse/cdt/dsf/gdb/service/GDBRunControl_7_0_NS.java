// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GDBRunControl_7_0_NS: the run control service of a GDB session in non-stop mode.
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Non-stop mode is not offered here (the services factory never makes this service); it is the
 * all-stop run control. The project tests for this class and flushes its cache.
 */
public class GDBRunControl_7_0_NS extends GDBRunControl_7_0 {

	public GDBRunControl_7_0_NS(DsfSession session) {
		super(session);
	}
}
