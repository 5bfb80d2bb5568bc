// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIThreadListIds: "-thread-list-ids".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIThreadListIdsInfo;

public class MIThreadListIds extends MICommand<MIThreadListIdsInfo> {

	public MIThreadListIds(IContainerDMContext ctx) {
		super(ctx, "-thread-list-ids"); //$NON-NLS-1$
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIThreadListIdsInfo(output);
	}
}
