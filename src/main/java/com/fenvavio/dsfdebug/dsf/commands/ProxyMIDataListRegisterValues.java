package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.ProxyMIDataListRegisterValuesInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReply;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReplyHandler;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;
import com.fenvavio.utils.general.ReflectionUtils;

import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterValues;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.core.runtime.Assert;

/**
 * The proxy class for MIDataListRegisterValues. It sends the stub command "mon register_display" for a single register (or for
 * all core registers, without a register list) instead of the MI command.
 * See ProxyMIDataListRegisterValuesInfo for the handling of the reply.
 * 
 */
public class ProxyMIDataListRegisterValues extends MIDataListRegisterValues implements IStubCommandReply, IStubCommandReplyHandler
{
	/**
	 * Holds 20 spaces, so fmt must be in 0..19. A larger fmt makes substring throw
	 * StringIndexOutOfBoundsException. For example, fmt 2 appends three trailing spaces.
	 */
	private static final String SPACES = "                    ";

	/** Provides concrete implementation of IStubCommandReply interface. */
	private MIStubCommandBase fMIStubCommandBase;

	private StubDataService fStubDataService;

	private int format;

	public ProxyMIDataListRegisterValues(IStack.IFrameDMContext ctx, ConsoleStreamer consoleStreamer, StubDataService dataService, int fmt)
	{
		this(ctx, consoleStreamer, dataService, fmt, null);
	}

	public ProxyMIDataListRegisterValues(IStack.IFrameDMContext ctx, ConsoleStreamer consoleStreamer, StubDataService dataService, int fmt, int[] regnums)
	{
		super(ctx, fmt);
		init(consoleStreamer, dataService, fmt, regnums);
	}

	private void init(ConsoleStreamer consoleStreamer, StubDataService dataService, int fmt, int[] regnums)
	{
		// Options and parameters are cleared so the command text is made only of the operation set
		// below.
		setOptions(null);
		setParameters(null);

		fStubDataService = dataService;
		format = fmt;

		fMIStubCommandBase = new MIStubCommandBase(consoleStreamer, this);
		// At most one register index is accepted, because the stub command names a single
		// register; without one, all core registers are read.
		Assert.isTrue(regnums == null || regnums.length <= 1);
		// Translate regnums[0] (an index) to the name
		String regname = (regnums == null || regnums.length == 0) ? "core-all" : fStubDataService.getRegisterStubNameFromIndex(regnums[0]);
		// The number of trailing spaces encodes the format for the stub
		setField("fOperation", "mon register_display " + regname + SPACES.substring(0, 1 + fmt));

	}

	/**
	 * Always returns false
	 */
	public boolean canCoalesce(ICommand<? extends ICommandResult> command)
	{
		// Each instance reads one register through its own stub command, so it never merges with
		// other register requests.
		return false;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public MIDataListRegisterValues coalesceWith(ICommand<? extends ICommandResult> command)
	{
		return null;
	}

	public MIDataListRegisterValues coalesceWith(MIDataListRegisterValues command)
	{
		return (MIDataListRegisterValues) super.coalesceWith(command);
	}

	/**
	 * Returns the format used to get the register values.
	 */
	public int getFormat()
	{
		return format;
	}

	@Override
	public ProxyMIDataListRegisterValuesInfo getMonResult(MIOutput out, String stubResult)
	{
		// The requested format is passed on so the reply is decoded in the same format it was
		// asked for.
		return new ProxyMIDataListRegisterValuesInfo(out, stubResult, fStubDataService, getFormat());
	}

	// ------------------------------------------------------------------------
	// IStubCommandReply methods
	// ------------------------------------------------------------------------

	/*
	 * These methods rely on an internal implementation of IStubCommandReply.
	 */

	@Override
	public StringBuffer getMsgBuffer()
	{
		// All IStubCommandReply methods delegate to fMIStubCommandBase, which tracks the reply
		// buffer and the command state.
		return fMIStubCommandBase.getMsgBuffer();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterValues#getResult(org.eclipse.cdt.dsf.mi.service.command.output.MIOutput)
	 */
	@Override
	public ProxyMIDataListRegisterValuesInfo getResult(MIOutput input)
	{
		// The result is built from the stub reply by the internal command base.
		return (ProxyMIDataListRegisterValuesInfo) fMIStubCommandBase.getResult(input);
	}

	@Override
	public void replyComplete()
	{
		fMIStubCommandBase.replyComplete();
	}

	/**
	 * Sets a field declared in MICommand by reflection.
	 */
	private void setField(String fieldName, String value)
	{
		// fOperation is declared in MICommand, so the field is looked up on that class rather than
		// on this subclass.
		ReflectionUtils.setField(MICommand.class, this, fieldName, value);
	}

	@Override
	public void stubCommandDone()
	{
		fMIStubCommandBase.stubCommandDone();
	}

	@Override
	public void stubCommandQueued()
	{
		fMIStubCommandBase.stubCommandQueued();
	}

	@Override
	public void stubCommandRemoved()
	{
		fMIStubCommandBase.stubCommandRemoved();
	}

	@Override
	public void stubCommandSent()
	{
		fMIStubCommandBase.stubCommandSent();
	}

	public boolean supportsThreadAndFrameOptions()
	{
		return fMIStubCommandBase.supportsThreadAndFrameOptions();
	}

	public boolean supportsThreadGroupOption()
	{
		return fMIStubCommandBase.supportsThreadGroupOption();
	}

}
