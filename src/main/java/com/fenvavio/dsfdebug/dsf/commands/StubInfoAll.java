/*
 * Sends the fixed stub command "mon info,all" and wraps its reply in a StubInfoAllInfo.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubInfoAllInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubInfoAll extends MIStubCommandWrapper<StubInfoAllInfo>
{

	public StubInfoAll(IDMContext ctx, ConsoleStreamer consoleStreamer)
	{
		super(ctx, consoleStreamer, "mon info,all");
	}

	@Override
	public StubInfoAllInfo getMonResult(MIOutput out, String stubResult)
	{
		// Both the MI output and the stub's reply text pass unchanged to the info object.
		return new StubInfoAllInfo(out, stubResult);
	}

}
