// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes: "-data-read-memory-bytes -o <offset> <address> <count>".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIDataReadMemoryBytes extends MICommand<MIDataReadMemoryBytesInfo> {

	private final int fSize;

	public MIDataReadMemoryBytes(IDMContext ctx, String address, long offset, int num_bytes) {
		// Always sends -o, even for offset 0, unlike CDT, which then leaves it out.
		super(ctx, "-data-read-memory-bytes", new String[] { "-o", Long.toString(offset) }, //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { address, Integer.toString(num_bytes) });
		fSize = num_bytes;
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIDataReadMemoryBytesInfo(output, fSize);
	}
}
