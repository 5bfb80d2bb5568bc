/*
 * Turns the stub's peripheral list reply into one StubRegisterEntry per line, each with a name and
 * an enabled flag, and parses again on each call.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterDisplayPeripheralListInfo extends StubMIInfo {

	public StubRegisterDisplayPeripheralListInfo(MIOutput output, String stubOutput) 
	{
		super (output, stubOutput);
	}
	
	public StubRegisterEntry[] getResult()
	{
		return StubRegisterEntry.parse(getStubResult().toString());
	}
}
