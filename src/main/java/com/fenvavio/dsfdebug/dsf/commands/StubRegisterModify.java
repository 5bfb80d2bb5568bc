/*
 * Sends "mon register_modify" with one name=value pair and wraps the stub's reply in a
 * StubRegisterModifyInfo.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterModifyInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterModify extends MIStubCommandWrapper<StubRegisterModifyInfo>
{

	public StubRegisterModify(IDMContext ctx, ConsoleStreamer consoleStreamer, String peripheral, String value)
	{
		// Arguments go in verbatim: peripheral "r0" and value "0x10" give "mon register_modify
		// r0=0x10"; nothing is checked or escaped here.
		super(ctx, consoleStreamer, String.format("mon register_modify %1$s=%2$s", peripheral, value));
	}

	@Override
	public StubRegisterModifyInfo getMonResult(MIOutput out, String stubResult)
	{
		return new StubRegisterModifyInfo(out, stubResult);
	}

}
