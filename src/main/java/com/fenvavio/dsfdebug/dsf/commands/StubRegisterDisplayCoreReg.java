package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayCoreRegInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Manages the "mon register_display" MI command for a single core register, for example "mon register_display r0".
 * 
 */
public class StubRegisterDisplayCoreReg extends MIStubCommandWrapper<StubRegisterDisplayCoreRegInfo>
{

	private static enum BuildCommandType
	{
		COMMAND, REGISTER
	};

	/**
	 * Names are matched against the lower-cased register name, so every entry here must be lower
	 * case.
	 */
	private static final String[] CORE_ALL_REGISTER_NAMES = { "flags", "epsr", "ipsr", "psp", "control", "cycledelta", "faults", "vectpc" };
	
	private static final String MON_REGISTER_DISPLAY_FORMAT = "mon register_display %s";

	private static final String CORE_ALL = "core-all";
	
	private static final ArrayList<String> CORE_ALL_REGISTERS = new ArrayList<String>();

	/**
	 * The store is read when the class loads, so the Activator must already be running the first
	 * time this class is used.
	 */
	private static final IPreferenceStore fStore = Activator.getDefault().getPreferenceStore();

	static
	{
		CORE_ALL_REGISTERS.addAll(Arrays.asList(CORE_ALL_REGISTER_NAMES));
	}

	/**
	 * Always replaced by the format passed to the constructor.
	 */
	private int fmt = 5;

	private String coreAllRegname = null;

	/**
	 * Constructs a MIStubCommand object to get the contents of a single register.
	 * 
	 * @param format
	 *            the format to use to display the register.
	 * @param registerName
	 *            the stub name of the register to display.
	 */
	public StubRegisterDisplayCoreReg(IDMContext ctx, ConsoleStreamer consoleStreamer, int format, String registerName)
	{
		// buildCommand is static because it must run before the superclass is built. It is called
		// once for the command and once for the register name to pick out.
		super(ctx, consoleStreamer, buildCommand(registerName, BuildCommandType.COMMAND));
		coreAllRegname = buildCommand(registerName, BuildCommandType.REGISTER);

		this.fmt = format;
	}

	/**
	 * Returns true if the given register (name) should be read through "core-all".
	 */
	private static boolean isSpecial(String regname)
	{
		// Any value other than "1" or "2", including an unset one, reads every register through
		// "core-all".
		String displayMethod = fStore.getString("registerDisplayMethod");
		if (displayMethod == null)
		{
			displayMethod = "0";
		}
		// "1": only the listed core-all registers
		if ("1".equals(displayMethod))
		{
			return CORE_ALL_REGISTERS.contains(regname.toLowerCase());
		}
		// "2": never use core-all
		else if ("2".equals(displayMethod))
		{
			return false;
		}
		else
		{
			return true;
		}

	}

	/**
	 * Builds the command or register name used to get the register contents.
	 * 
	 * @param registerName
	 *            the register name as given to this class' constructor.
	 * @param buildCommandType
	 *            COMMAND to get the stub command, REGISTER to get the register name to pick from the "core-all" output.
	 * @return for COMMAND, the stub command (never null); for REGISTER, the register name, or null if "core-all" is not used.
	 */
	private static String buildCommand(String registerName, BuildCommandType buildCommandType)
	{
		// "faultmsk" in any case becomes "faultmask" before the lookup and in the command. For
		// example, "FAULTMSK" is sent as "mon register_display faultmask" when core-all is not
		// used.
		registerName = registerName.equalsIgnoreCase("faultmsk") ? "faultmask" : registerName;

		boolean isSpecial = isSpecial(registerName);
		if (buildCommandType == BuildCommandType.COMMAND)
		{
			return String.format(MON_REGISTER_DISPLAY_FORMAT, isSpecial ? CORE_ALL : registerName);
		}
		else
		{
			// A null result means the reply belongs to this register alone, with nothing to pick
			// out.
			return isSpecial ? registerName : null;
		}
	}

	@Override
	public StubRegisterDisplayCoreRegInfo getMonResult(MIOutput out, String stubResult)
	{
		return new StubRegisterDisplayCoreRegInfo(out, coreAllRegname, fmt, stubResult);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Commands with a different format never match. When core-all is used, the picked register
		// must also match, ignoring case. The superclass decides the rest.
		if (obj instanceof StubRegisterDisplayCoreReg)
		{
			StubRegisterDisplayCoreReg srdcr = (StubRegisterDisplayCoreReg) obj;
			if (srdcr.fmt != this.fmt)
			{
				return false;
			}
			if (this.coreAllRegname != null)
			{
				if (!this.coreAllRegname.equalsIgnoreCase(srdcr.coreAllRegname))
				{
					return false;
				}
			}
		}
		return super.equals(obj);
	}

	@Override
	public String toString()
	{
		return super.toString() + String.format("; [fmt=%d, reg=%s]", fmt, coreAllRegname == null ? "<none>" : coreAllRegname);
	}

}
