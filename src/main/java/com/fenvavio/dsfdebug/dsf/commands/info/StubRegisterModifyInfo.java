/*
 * Reads the register modify reply back as core registers, parsed with format 5 and no name filter.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterModifyInfo extends StubRegisterDisplayCoreRegInfo {

	public StubRegisterModifyInfo(MIOutput output, String stubOutput) 
	{
		super(output, 5, stubOutput);
	}
	
}
