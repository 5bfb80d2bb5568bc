package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubMonSemihostInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * This wrapper class manages the "mon semihost" command.
 * 
 */
public class StubMonSemihost extends MIStubCommandWrapper<StubMonSemihostInfo>
{

	/**
	 * Constructor
	 * 
	 * @param enable
	 *            specify 'true' to enable semihosting; 'false' to disable it.
	 */
	public StubMonSemihost(IDMContext ctx, ConsoleStreamer consoleStreamer, boolean enable)
	{
		// The flag selects the argument, so the command sent is either "mon semihost enable" or
		// "mon semihost disable".
		super(ctx, consoleStreamer, "mon semihost " + (enable ? "enable" : "disable"));
	}

	@Override
	public StubMonSemihostInfo getMonResult(MIOutput out, String stubResult)
	{
		return new StubMonSemihostInfo(out, stubResult);
	}
}
