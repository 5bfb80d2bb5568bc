// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MITargetDownload: "-target-download".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetDownloadInfo;

public class MITargetDownload extends MICommand<MITargetDownloadInfo> {

	public MITargetDownload(ICommandControlDMContext ctx) {
		super(ctx, "-target-download"); //$NON-NLS-1$
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MITargetDownloadInfo(output);
	}
}
