// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.CLISource: the console command "source <file>".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CLISource extends CLICommand<MIInfo> {

	public CLISource(ICommandControlDMContext ctx, String file) {
		super(ctx, "source " + file); //$NON-NLS-1$
	}
}
