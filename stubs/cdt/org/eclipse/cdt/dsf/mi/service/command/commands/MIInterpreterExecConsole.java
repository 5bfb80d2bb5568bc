// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExecConsole: '-interpreter-exec console "<command>"'.
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIInterpreterExecConsole<V extends MIInfo> extends MIInterpreterExec<V> {

	public MIInterpreterExecConsole(IDMContext ctx, String cmd) {
		super(ctx, "console", cmd); //$NON-NLS-1$
	}
}
