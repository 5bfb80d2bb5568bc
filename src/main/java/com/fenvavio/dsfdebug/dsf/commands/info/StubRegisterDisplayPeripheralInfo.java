/*
 * Parses the peripheral register display reply like core registers, with format 5 and no name
 * filter.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterDisplayPeripheralInfo extends StubRegisterDisplayCoreRegInfo {

	public StubRegisterDisplayPeripheralInfo(MIOutput output, String stubOutput) 
	{
		super(output, 5, stubOutput);
	}
		
}
