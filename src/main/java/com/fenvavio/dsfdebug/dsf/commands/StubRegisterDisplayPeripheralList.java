/*
 * Sends "mon register_display *", the register display command with "*" in place of a peripheral
 * name, and wraps its reply in a StubRegisterDisplayPeripheralListInfo.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayPeripheralListInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubRegisterDisplayPeripheralList extends MIStubCommandWrapper<StubRegisterDisplayPeripheralListInfo>
{
	public StubRegisterDisplayPeripheralList(IDMContext ctx, ConsoleStreamer consoleStreamer)
	{
		// The command string is fixed; unlike the single-peripheral command, no name or trailing
		// "!" is appended.
		super(ctx, consoleStreamer, "mon register_display *");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenvavio.dsfdebug.dsf.commands.MIStubCommandWrapper#getMonResult(org.eclipse.cdt.dsf.mi.service.command.output.MIOutput, java.lang.String)
	 */
	@Override
	public StubRegisterDisplayPeripheralListInfo getMonResult(MIOutput out, String stubResult)
	{
		// Only the MI output and the reply text reach the info object.
		return new StubRegisterDisplayPeripheralListInfo(out, stubResult);
	}

}
