// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MITargetSelect: "-target-select <type> <parameters>".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MITargetSelect extends MICommand<MIInfo> {

	public MITargetSelect(IDMContext ctx, String[] params) {
		super(ctx, "-target-select", params); //$NON-NLS-1$
	}
}
