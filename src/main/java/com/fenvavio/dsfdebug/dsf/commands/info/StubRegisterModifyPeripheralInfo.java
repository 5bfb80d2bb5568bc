/*
 * Handles the peripheral modify reply exactly like the core register modify reply it extends.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterModifyPeripheralInfo extends StubRegisterModifyInfo {

	public StubRegisterModifyPeripheralInfo(MIOutput output, String stubOutput) 
	{

		super (output, stubOutput);
	}

}
