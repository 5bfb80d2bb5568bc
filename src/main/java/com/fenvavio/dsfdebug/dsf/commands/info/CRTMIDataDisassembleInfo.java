/*
 * Reads the asm_insns list from a disassemble command's result record and builds either plain
 * instructions or source-and-assembly groups with the CRT instruction classes. parse runs from the
 * constructor and fills the fields returned by the getters here. isMixed reports which form the
 * last parsed list had. After parse both arrays are non-null, possibly empty.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import com.fenvavio.dsfdebug.dsf.commands.mi.CRTMIInstruction;
import com.fenvavio.dsfdebug.dsf.commands.mi.CRTMIMixedInstruction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInstruction;
import org.eclipse.cdt.dsf.mi.service.command.output.MIList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIMixedInstruction;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class CRTMIDataDisassembleInfo extends MIDataDisassembleInfo {
	
	/**
	 * Set only by parseResult, and stays false when nothing was parsed.
	 */
	private boolean mixed = false;
	private MIMixedInstruction[] mixedCode;
	private MIInstruction[] assemblyCode;
	
	public CRTMIDataDisassembleInfo(MIOutput out) {
		super(out);
		parse();
	}
	
	public boolean isMixed() {
		return mixed;
	}
	
	public MIInstruction[] getMIAssemblyCode() {
		return assemblyCode;
	}
	
	public MIMixedInstruction[] getMIMixedCode() {
		return mixedCode;
	}
	
	private void parse() {
		List<MIInstruction> assemblyList = new ArrayList<MIInstruction>();
		List<MIMixedInstruction> mixedList = new ArrayList<MIMixedInstruction>();
		
		// When the command is not done or has no result record, both arrays end up empty and mixed
		// stays false.
		if (isDone()) {
			MIResultRecord rr = getMIOutput().getMIResultRecord();
			if (rr != null) {
				MIResult[] rs = rr.getMIResults();
					// only asm_insns is of interest
					for (int i = 0; i < rs.length; i++) {
						String var = rs[i].getVariable();
						if (var.equals("asm_insns")) {
							MIValue value = rs[i].getMIValue();
							if (value instanceof MIList) {
								parseResult((MIList) value, mixedList, assemblyList);
							}
						}
					}
			}
		}
		
		assemblyCode = assemblyList.toArray(new MIInstruction[assemblyList.size()]);
		mixedCode = mixedList.toArray(new MIMixedInstruction[mixedList.size()]);
	}
	
	/**
	 * An MIList can carry named results, bare values, or both. Named src_and_asm_line tuples
	 * become mixed entries and set mixed. Bare tuple values become plain instructions and clear
	 * mixed, so a list holding both ends with mixed false. If asm_insns appears more than once,
	 * the last list decides the flag, while entries from all of them accumulate.
	 */
	private void parseResult(MIList list, List<MIMixedInstruction> mixedList, List<MIInstruction> assemblyList) {
		MIResult[] results = list.getMIResults();
		if (results != null && results.length > 0) {
			for (int i = 0; i < results.length; i++) {
				String var = results[i].getVariable();
				if (var.equals("src_and_asm_line")) {
					MIValue value = results[i].getMIValue();
					if ( value instanceof MITuple) {
						mixedList.add(new CRTMIMixedInstruction( (MITuple) value));
					}
				}
			}
			// This is reached whenever the list has any named result, even if none is
			// src_and_asm_line.
			mixed = true;
		}
		
		MIValue[] values = list.getMIValues();
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] instanceof MITuple) {
					assemblyList.add(new CRTMIInstruction( (MITuple) values[i]));
				}
			}

			mixed = false;
		}
	}
}
