/*
 * Holds the full core register set, parsed with format 5 and no single-register filter, and
 * flattens it into a list of register names in lower case.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import com.fenvavio.debugcommon.stub.StubRegister;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterDisplayCoreAllInfo extends StubRegisterDisplayCoreRegInfo {

	public StubRegisterDisplayCoreAllInfo(MIOutput output, String stubOutput) 
	{
		super(output, 5, stubOutput);
	}

	public String[] getRegisterNames() {
		return getRegisterNames(getResult());
	}

	/**
	 * Recurses depth-first into groups, so a group's child names take its place in the list, and
	 * registers with a null name are skipped.
	 */
	private String[] getRegisterNames(StubRegister[] registers)
	{
		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < registers.length; ++i) {
			if (registers[i].isGroup()) {
				list.addAll(Arrays.asList(getRegisterNames(registers[i].getChildren())));
			} else {
				String name = registers[i].getName();
				if (null != name) {
					list.add(name.toLowerCase());
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
