// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo: the reply of -data-disassemble.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

/** asm_insns is a list of instruction tuples, or in a mixed mode of src_and_asm_line results. */
public class MIDataDisassembleInfo extends MIInfo {

	private final List<MIInstruction> fAssemblyCode = new ArrayList<>();
	private final List<MIMixedInstruction> fMixedCode = new ArrayList<>();

	public MIDataDisassembleInfo(MIOutput output) {
		super(output);
		MIValue value = isDone() ? getResultValue("asm_insns") : null; //$NON-NLS-1$
		if (value instanceof MIList) {
			for (MIResult result : ((MIList) value).getMIResults())
				if ("src_and_asm_line".equals(result.getVariable()) && result.getMIValue() instanceof MITuple) //$NON-NLS-1$
					fMixedCode.add(new MIMixedInstruction((MITuple) result.getMIValue()));
			for (MIValue insn : ((MIList) value).getMIValues())
				if (insn instanceof MITuple)
					fAssemblyCode.add(new MIInstruction((MITuple) insn));
		}
	}

	public boolean isMixed() {
		return !fMixedCode.isEmpty();
	}

	public MIInstruction[] getMIAssemblyCode() {
		return fAssemblyCode.toArray(new MIInstruction[fAssemblyCode.size()]);
	}

	public MIMixedInstruction[] getMIMixedCode() {
		return fMixedCode.toArray(new MIMixedInstruction[fMixedCode.size()]);
	}
}
