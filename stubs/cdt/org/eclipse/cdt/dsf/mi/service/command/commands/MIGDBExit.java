// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIGDBExit: "-gdb-exit".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIGDBExit extends MICommand<MIInfo> {

	public MIGDBExit(ICommandControlDMContext ctx) {
		super(ctx, "-gdb-exit"); //$NON-NLS-1$
	}
}
