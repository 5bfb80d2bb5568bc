// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIFileExecAndSymbols: "-file-exec-and-symbols <file>".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIFileExecAndSymbols extends MICommand<MIInfo> {

	public MIFileExecAndSymbols(ICommandControlDMContext dmc, String file) {
		super(dmc, "-file-exec-and-symbols", new String[] { file }); //$NON-NLS-1$
	}
}
