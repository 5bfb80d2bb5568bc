package com.fenvavio.dsfdebug.dsf.commands.mi;

import java.util.ArrayList;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInstruction;
import org.eclipse.cdt.dsf.mi.service.command.output.MIMixedInstruction;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

public class CRTMIMixedInstruction extends MIMixedInstruction {

	/**
	 * Constructor for CRTMIMixedInstruction.
	 * 
	 * @param mituple
	 *            The tuple object to parse.
	 */

	public CRTMIMixedInstruction(MITuple mituple) {
		super(mituple);
	}

	/**
	 * Returns a new array holding each instruction of super wrapped in a CRTMIInstruction.
	 */
	public IInstruction[] getInstructions() {
		ArrayList<IInstruction> instList = new ArrayList<IInstruction>();
		IInstruction[] instructions = super.getInstructions();
		for (int i = 0; i < instructions.length; ++i) {
			instList.add(new CRTMIInstruction((MIInstruction) instructions[i]));
		}
				
		return instList.toArray(new IInstruction[instList.size()]);
	}
}
