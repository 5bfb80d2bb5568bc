/*
 * Presents one disassembled instruction, either parsed from an MI tuple or delegated to an
 * existing MIInstruction, and tidies its instruction text.
 */
package com.fenvavio.dsfdebug.dsf.commands.mi;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInstruction;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

public class CRTMIInstruction extends MIInstruction {

	/**
	 * This is null when built from a tuple, and then every getter uses the fields super parsed.
	 */
	MIInstruction miInstruction;

	/**
	 * Constructor for CRTMIInstruction.
	 * 
	 * @param miTuple
	 *            Parse the given tuple element
	 */
	public CRTMIInstruction(MITuple miTuple) {
		super(miTuple);
	}

	public CRTMIInstruction(MIInstruction inst) {
		// The empty tuple gives super nothing to parse, so every getter reads from inst.
		super(new MITuple());
		miInstruction = inst;
	}

	public String getInstruction() {
		String ins = null;
		if (miInstruction == null)
			ins = super.getInstruction();
		else
			ins = miInstruction.getInstruction();
		
		if (ins !=  null)
			return ins.replaceAll("\\\\t", " ");
		
		return ins;
	}

	public BigInteger getAdress() {
		if (miInstruction == null)
			return super.getAdress();

		return miInstruction.getAdress();
	}

	public String getFuntionName() {
		if (miInstruction == null)
			return super.getFuntionName();

		return miInstruction.getFuntionName();
	}

	public long getOffset() {
		if (miInstruction == null)
			return super.getOffset();

		return miInstruction.getOffset();
	}

	public String getOpcode() {
		if (miInstruction == null)
			return super.getOpcode();

		return miInstruction.getOpcode();
	}

	public String getArgs() {
		if (miInstruction == null)
			return super.getArgs();

		return miInstruction.getArgs();
	}

}
