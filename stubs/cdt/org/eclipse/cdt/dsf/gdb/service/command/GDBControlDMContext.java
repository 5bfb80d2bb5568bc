// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.command.GDBControlDMContext: the context of a GDB command control.
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.debug.service.command.CommandControlDMContext;

public class GDBControlDMContext extends CommandControlDMContext {

	public GDBControlDMContext(String sessionId, String commandControlId) {
		super(sessionId, commandControlId);
	}
}
