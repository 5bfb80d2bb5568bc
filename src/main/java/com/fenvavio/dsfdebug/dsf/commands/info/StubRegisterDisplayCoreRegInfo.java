/*
 * Parses the stub's register text into StubRegister objects, narrowed to one named register when a
 * name is given, and turns them into MIRegisterValue arrays. The format and name are stored at
 * construction and applied on each getResult call, so the text is parsed again every time.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import com.fenvavio.debugcommon.stub.StubRegister;

import java.util.ArrayList;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIRegisterValue;

public class StubRegisterDisplayCoreRegInfo extends StubMIInfo {

	/**
	 * A null name returns every register; otherwise only the matching register is returned.
	 */
	String coreAllRegname;
	int fmt;
	
	public StubRegisterDisplayCoreRegInfo(MIOutput output, int format, String stubOutput) 
	{
		this(output, null, format, stubOutput);
	}

	public StubRegisterDisplayCoreRegInfo(MIOutput output, String reg, int format, String stubOutput) 
	{
		super (output, stubOutput);
		coreAllRegname = reg;
		fmt = format;
	}

	public MIRegisterValue[] getMIRegisterValues() {
		return getRegisterValues(getResult());
	}
		
	/**
	 * Flattens groups depth-first. The index given to MIRegisterValue is the position in the
	 * flattened list, so registers of different groups get different numbers.
	 */
	private MIRegisterValue[] getRegisterValues(StubRegister[] registers) {

		ArrayList<MIRegisterValue> list = new ArrayList<MIRegisterValue>();
		for (int i = 0; i < registers.length; ++i) {
			if (registers[i].isGroup()) {
				for (MIRegisterValue groupItem : getRegisterValues(registers[i].getChildren())) {
					// This drops the index the recursive call gave each child; registers r0, group
					// {a, b}, r1 become 0, 1, 2, 3.
					list.add(new MIRegisterValue(list.size(), groupItem.getValue()));
				}
			} else {
				list.add(new MIRegisterValue(list.size(), registers[i].getValue()));
			}
		}

		return list.toArray(new MIRegisterValue[list.size()]);
	}


	
	public StubRegister[] getResult()
	{
		// The parse uses whatever text getStubResult holds at the time of the call.
		StubRegister[] allRegisters = StubRegister.parse(getStubResult().toString(), fmt);
		if (coreAllRegname == null)
			return allRegisters;
		
		// The returned array is empty if findRegister finds no match.
		StubRegister oneRegister = StubRegister.findRegister(allRegisters, coreAllRegname);
		return (oneRegister == null) ? new StubRegister[0] : new StubRegister[] {oneRegister};
	}
}
