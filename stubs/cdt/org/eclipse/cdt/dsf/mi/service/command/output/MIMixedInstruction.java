// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIMixedInstruction: a source line with its instructions, of a mixed -data-disassemble reply.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;

/** Read from a src_and_asm_line tuple {line, file, fullname, line_asm_insn}. */
public class MIMixedInstruction implements IMixedInstruction {

	private String fFileName = ""; //$NON-NLS-1$
	private int fLineNumber;
	private MIInstruction[] fInstructions = new MIInstruction[0];

	public MIMixedInstruction(MITuple tuple) {
		for (MIResult result : tuple.getMIResults()) {
			MIValue value = result.getMIValue();
			if ("line".equals(result.getVariable()) && value instanceof MIConst) //$NON-NLS-1$
				fLineNumber = Integer.parseInt(((MIConst) value).getString().trim());
			else if ("file".equals(result.getVariable()) && value instanceof MIConst) //$NON-NLS-1$
				fFileName = ((MIConst) value).getString();
			else if ("line_asm_insn".equals(result.getVariable()) && value instanceof MIList) { //$NON-NLS-1$
				List<MIInstruction> instructions = new ArrayList<>();
				for (MIValue insn : ((MIList) value).getMIValues())
					if (insn instanceof MITuple)
						instructions.add(new MIInstruction((MITuple) insn));
				fInstructions = instructions.toArray(new MIInstruction[instructions.size()]);
			}
		}
	}

	@Override
	public String getFileName() {
		return fFileName;
	}

	@Override
	public int getLineNumber() {
		return fLineNumber;
	}

	@Override
	public IInstruction[] getInstructions() {
		return fInstructions;
	}
}
