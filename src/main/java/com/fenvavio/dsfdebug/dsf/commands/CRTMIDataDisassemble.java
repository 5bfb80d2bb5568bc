package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.CRTMIDataDisassembleInfo;

import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataDisassemble;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Disassembly command that may promote the requested mode to an opcode mode, and always parses its
 * reply with CRTMIDataDisassembleInfo.
 */
@SuppressWarnings("restriction")
public class CRTMIDataDisassemble extends MIDataDisassemble {

	// Disassembly modes
	public static final int DISASSEMBLY_ONLY = 0;
	/**
	 * These values are passed straight to MIDataDisassemble as the mode argument.
	 */
	public static final int MIXED_DISASSEMBLY = 1;
	public static final int SHOW_OPCODES = 2;
	public static final int MIXED_AND_OPCODES = 3;

	/**
	 * Return the mode to be used where -- if specified in the preferences -- the
	 * 'show opcodes' option is honored even if mixed-disassembly is passed
	 * in.
	 * @param mode true for mixed disassembly, false for disassembly only
	 * @return The mode to be used - may differ from that passed in if the 'force opcodes'
	 * preference is in force.
	 */
	private static int getMode(boolean mode) {
		// true maps to 1 and false to 0 before the preference is applied.
		return getMode (mode ? MIXED_DISASSEMBLY : DISASSEMBLY_ONLY);
	}

	/**
	 * Return the mode to be used where -- if specified in the preferences -- the
	 * 'show opcodes' option is honored even if mixed-disassembly is passed
	 * in.
	 * @param mode Default mode to use
	 * @return The mode to be used - may differ from that passed in if the 'force opcodes'
	 * preference is in force.
	 */
	private static int getMode(int mode) {
		// Read the opcode preference
		IPreferenceStore	store = Activator.getDefault().getPreferenceStore();
		// The preference is read on each construction, so a change applies to the next command.
		// Activator.getDefault() must already be set.
		boolean getOpCodes = store.getBoolean("dontForceOpcodes");

		// If we're asked to get the 'op-codes' then recode the request appropriately
		if (getOpCodes) {
			// With the preference set, 0 becomes 2 and 1 becomes 3; 2 and 3 are kept, and any
			// other value passes through unchanged.
			switch (mode) {
			case DISASSEMBLY_ONLY:
			case SHOW_OPCODES:
				mode = SHOW_OPCODES;
				break;

			case MIXED_DISASSEMBLY:
			case MIXED_AND_OPCODES:
				mode = MIXED_AND_OPCODES;
				break;

			default:
				break;
			}
		}
		return mode;
	}


	public CRTMIDataDisassemble(IDisassembly.IDisassemblyDMContext ctx, String start, String end, boolean mode) {
		super(ctx, start, end, getMode(mode));
	}

	public CRTMIDataDisassemble(IDisassembly.IDisassemblyDMContext ctx, String start, String end, int mode) {
		super(ctx, start, end, getMode(mode));
	}

	public CRTMIDataDisassemble(IDisassembly.IDisassemblyDMContext ctx, String file, int linenum, int lines, boolean mode) {
		super(ctx, file, linenum, lines, getMode(mode));
	}

	public CRTMIDataDisassemble(IDisassembly.IDisassemblyDMContext ctx, String file, int linenum, int lines, int mode) {
		super(ctx, file, linenum, lines, getMode(mode));
	}

	@Override
	public MIDataDisassembleInfo getResult(MIOutput output)  {
		// Unlike the CLI commands, there is no null check on the output here.
		return new CRTMIDataDisassembleInfo(output);
	}

}
