/*
 * Builds the same "mon register_modify name=value" command text as StubRegisterModify but wraps
 * the reply in a StubRegisterModifyPeripheralInfo instead.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterModifyPeripheralInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterModifyPeripheral extends MIStubCommandWrapper<StubRegisterModifyPeripheralInfo>
{

	public StubRegisterModifyPeripheral(IDMContext ctx, ConsoleStreamer consoleStreamer, String peripheral, String value)
	{
		// For peripheral "ADC0_0" and value "5" the command is "mon register_modify ADC0_0=5"; an
		// "=" inside either argument is not escaped.
		super(ctx, consoleStreamer, String.format("mon register_modify %1$s=%2$s", peripheral, value));
	}

	@Override
	public StubRegisterModifyPeripheralInfo getMonResult(MIOutput out, String stubResult)
	{
		return new StubRegisterModifyPeripheralInfo(out, stubResult);
	}

}
