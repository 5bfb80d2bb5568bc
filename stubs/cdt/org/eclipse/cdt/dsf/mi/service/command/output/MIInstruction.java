// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIInstruction: one instruction of a -data-disassemble reply.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.debug.service.IInstruction;

/** Read from a tuple {address, func-name, offset, inst}. */
public class MIInstruction implements IInstruction {

	private BigInteger fAddress;
	private String fFunction = ""; //$NON-NLS-1$
	private long fOffset;
	private String fInstruction = ""; //$NON-NLS-1$
	private String fOpcode = ""; //$NON-NLS-1$
	private String fArgs = ""; //$NON-NLS-1$

	public MIInstruction(MITuple tuple) {
		for (MIResult result : tuple.getMIResults()) {
			if (!(result.getMIValue() instanceof MIConst))
				continue;
			String str = ((MIConst) result.getMIValue()).getString().trim();
			switch (result.getVariable()) {
			case "address": //$NON-NLS-1$
				fAddress = str.startsWith("0x") ? new BigInteger(str.substring(2), 16) : new BigInteger(str); //$NON-NLS-1$
				break;
			case "func-name": //$NON-NLS-1$
				fFunction = str;
				break;
			case "offset": //$NON-NLS-1$
				fOffset = Long.parseLong(str);
				break;
			case "inst": //$NON-NLS-1$
				// tabs separate the mnemonic, the operands and a comment: shown as single spaces
				fInstruction = str.replace('\t', ' ');
				int space = fInstruction.indexOf(' ');
				fOpcode = space < 0 ? fInstruction : fInstruction.substring(0, space);
				fArgs = space < 0 ? "" : fInstruction.substring(space + 1).trim(); //$NON-NLS-1$
				break;
			default:
				break;
			}
		}
	}

	@Override
	public BigInteger getAdress() {
		return fAddress;
	}

	@Override
	public String getFuntionName() {
		return fFunction;
	}

	@Override
	public long getOffset() {
		return fOffset;
	}

	@Override
	public String getInstruction() {
		return fInstruction;
	}

	@Override
	public String getOpcode() {
		return fOpcode;
	}

	@Override
	public String getArgs() {
		return fArgs;
	}
}
