// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand: a GDB console (CLI) command sent as it is on the MI channel.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CLICommand<V extends MIInfo> extends MICommand<V> {

	public CLICommand(IDMContext ctx, String oper) {
		super(ctx, oper);
	}

	@Override
	public boolean supportsThreadAndFrameOptions() {
		return false;
	}

	@Override
	public String constructCommand(String groupId, String threadId, int frameId) {
		return getOperation() + '\n';
	}
}
