// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterNames: "-data-list-register-names [numbers]".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterNamesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataListRegisterNames extends MICommand<MIDataListRegisterNamesInfo> {

	public MIDataListRegisterNames(IContainerDMContext ctx) {
		super(ctx, "-data-list-register-names"); //$NON-NLS-1$
	}

	public MIDataListRegisterNames(IContainerDMContext ctx, int[] regnos) {
		super(ctx, "-data-list-register-names", MIDataListRegisterValues.toStrings(null, regnos)); //$NON-NLS-1$
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIDataListRegisterNamesInfo(output);
	}
}
