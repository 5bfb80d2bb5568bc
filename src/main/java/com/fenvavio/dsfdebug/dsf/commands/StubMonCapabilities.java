/*
 * Sends the fixed stub command "mon capabilities", which takes no arguments, and wraps the reply
 * in a StubMonCapabilitiesInfo.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubMonCapabilitiesInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubMonCapabilities extends MIStubCommandWrapper<StubMonCapabilitiesInfo>
{

	public StubMonCapabilities(IDMContext ctx, ConsoleStreamer consoleStreamer)
	{
		super(ctx, consoleStreamer, "mon capabilities");
	}

	@Override
	public StubMonCapabilitiesInfo getMonResult(MIOutput out, String stubResult)
	{
		// Builds the result from the MI output and stub reply text alone, as this class keeps no
		// fields of its own.
		return new StubMonCapabilitiesInfo(out, stubResult);
	}

}
