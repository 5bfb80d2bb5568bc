package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayPeripheralInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Manages the "mon register_display " command that is used for displaying peripherals, for example "mon register_display ADC0_0" or, forced with a
 * trailing "!", "mon register_display ADC0_0!".
 * 
 */
public class StubRegisterDisplayPeripheral extends MIStubCommandWrapper<StubRegisterDisplayPeripheralInfo>
{
	protected static final String FORCE = "!";
	protected static final String DONT_FORCE = new String();

	public StubRegisterDisplayPeripheral(IDMContext ctx, ConsoleStreamer consoleStreamer, String peripheral, boolean force)
	{
		// For example, peripheral "ADC0_0" with force gives "mon register_display ADC0_0!".
		// Without force, the name is sent with no suffix.
		super(ctx, consoleStreamer, String.format("mon register_display %1$s%2$s", peripheral, force ? FORCE : DONT_FORCE));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fenvavio.dsfdebug.dsf.commands.MIStubCommandWrapper#getMonResult(org.eclipse.cdt.dsf.mi.service.command.output.MIOutput, java.lang.String)
	 */
	@Override
	public StubRegisterDisplayPeripheralInfo getMonResult(MIOutput out, String stubResult)
	{
		return new StubRegisterDisplayPeripheralInfo(out, stubResult);
	}

}
