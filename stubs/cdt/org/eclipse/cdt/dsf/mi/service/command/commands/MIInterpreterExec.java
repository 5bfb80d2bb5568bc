// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExec: "-interpreter-exec <interpreter> <command>".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIInterpreterExec<V extends MIInfo> extends MICommand<V> {

	public MIInterpreterExec(IDMContext ctx, String interpreter, String cmd) {
		super(ctx, "-interpreter-exec", new String[] { interpreter, cmd }); //$NON-NLS-1$
	}
}
