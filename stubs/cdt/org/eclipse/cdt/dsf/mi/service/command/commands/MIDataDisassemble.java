// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIDataDisassemble: "-data-disassemble".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * "-data-disassemble -s start -e end -- mode" or "-data-disassemble -f file -l line -n lines -- mode";
 * mode 0 instructions, 1 source lines with their instructions, 2 and 3 the same with opcodes.
 */
public class MIDataDisassemble extends MICommand<MIDataDisassembleInfo> {

	public MIDataDisassemble(IDisassemblyDMContext ctx, String start, String end, boolean mode) {
		this(ctx, start, end, mode ? 1 : 0);
	}

	public MIDataDisassemble(IDisassemblyDMContext ctx, String start, String end, int mode) {
		super(ctx, "-data-disassemble", new String[] { "-s", start, "-e", end }, new String[] { mode(mode) }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public MIDataDisassemble(IDisassemblyDMContext ctx, String file, int linenum, int lines, boolean mode) {
		this(ctx, file, linenum, lines, mode ? 1 : 0);
	}

	public MIDataDisassemble(IDisassemblyDMContext ctx, String file, int linenum, int lines, int mode) {
		super(ctx, "-data-disassemble", new String[] { "-f", file, "-l", Integer.toString(linenum), "-n", Integer.toString(lines) }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				new String[] { mode(mode) });
	}

	private static String mode(int mode) {
		if (mode < 0 || mode > 3)
			throw new IllegalArgumentException("Disassembly mode " + mode); //$NON-NLS-1$
		return Integer.toString(mode);
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIDataDisassembleInfo(output);
	}
}
