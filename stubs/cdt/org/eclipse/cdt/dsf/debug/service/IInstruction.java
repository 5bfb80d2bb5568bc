// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IInstruction: one disassembled instruction.
package org.eclipse.cdt.dsf.debug.service;

import java.math.BigInteger;

public interface IInstruction {

	BigInteger getAdress();

	String getFuntionName();

	/** Offset from the start of the function. */
	long getOffset();

	/** The whole instruction text. */
	String getInstruction();

	/** The mnemonic. */
	String getOpcode();

	/** The operands. */
	String getArgs();
}
