/*
 * Sends the fixed stub command "mon register_display core-all" and wraps its reply in a
 * StubRegisterDisplayCoreAllInfo.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayCoreAllInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterDisplayCoreAll extends MIStubCommandWrapper<StubRegisterDisplayCoreAllInfo>
{

	public StubRegisterDisplayCoreAll(IDMContext ctx, ConsoleStreamer consoleStreamer)
	{
		super(ctx, consoleStreamer, "mon register_display core-all");
	}

	@Override
	public StubRegisterDisplayCoreAllInfo getMonResult(MIOutput out, String stubResult)
	{
		// No format or register name is passed, so the info object receives only the raw MI output
		// and the stub reply.
		return new StubRegisterDisplayCoreAllInfo(out, stubResult);
	}

}
