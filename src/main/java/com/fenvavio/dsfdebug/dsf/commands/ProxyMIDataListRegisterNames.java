package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.ProxyMIDataListRegisterNamesInfo;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReply;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReplyHandler;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;
import com.fenvavio.utils.general.ReflectionUtils;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterNames;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Keeps the MIDataListRegisterNames type but sends a monitor command, and builds the names from
 * its console reply.
 */
public class ProxyMIDataListRegisterNames extends MIDataListRegisterNames implements IStubCommandReply, IStubCommandReplyHandler {

	/** Reference for stub command processing */
	private final MIStubCommandBase 	fMIStubCommandBase;

	/** List of registers which this command will retrieve names for */
	private final int[]					regnos;

	/** Reference for stub data service on this connection */
	private final StubDataService		fStubDataService;

	public ProxyMIDataListRegisterNames(IRunControl.IContainerDMContext ctx, ConsoleStreamer consoleStreamer, StubDataService dataService) {
		// An empty array means all register names are returned.
		this(ctx, consoleStreamer, dataService, new int[0]);
	}

	/**
	 * regnums is stored without copying, so later changes by the caller are seen when the reply is
	 * parsed.
	 */
	public ProxyMIDataListRegisterNames(IRunControl.IContainerDMContext ctx, ConsoleStreamer consoleStreamer, StubDataService dataService, int[] regnums) {
		// The superclass builds the standard operation first. It is overwritten below, so the text
		// sent is the bare monitor string.
		super(ctx);

		// Replace the operation with the monitor command that lists the core registers
		setField("fOperation", "mon register_display core-all");

		fStubDataService = dataService;
		fMIStubCommandBase = new MIStubCommandBase(consoleStreamer, this);

		// List of registers which we will be getting information about
		// Empty list => get all register names
		regnos = regnums;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public ProxyMIDataListRegisterNamesInfo getMonResult(MIOutput output, String result) {
		// The cast in getResult() relies on this method always returning this type.
		return new ProxyMIDataListRegisterNamesInfo(output, result, fStubDataService, regnos);
	}

    /**
     * Return the raw buffer containing command reply information
     */
	@Override
	public StringBuffer getMsgBuffer() {
		return fMIStubCommandBase.getMsgBuffer();
	}

    /**
     * Wait until replyComplete() has been called (or an error or
     * timeout occurs) and build the result from the reply buffer.
     *
     * @param output The MI output
     */
	@Override
	public ProxyMIDataListRegisterNamesInfo getResult(MIOutput output) {
		// Blocks the caller for up to the base's timeout.
		return (ProxyMIDataListRegisterNamesInfo) fMIStubCommandBase.getResult(output);
	}

    /**
     * Flag completion (getResult() waits for this)
     */
	@Override
	public void replyComplete() {
		fMIStubCommandBase.replyComplete();
	}

	/**
	 * Set a private field of MICommand by reflection, used here to
	 * override the operation string.
	 * @param fieldName Name of the field whose value we wish to set
	 * @param value Field value to set
	 * @return The old value for the field
	 */
	private Object setField(String fieldName, String value) {
		// The field name must match MICommand's private field exactly.
		return ReflectionUtils.setField(MICommand.class, this, fieldName, value);
	}


	@Override
	public void stubCommandDone() {
		fMIStubCommandBase.stubCommandDone();
	}

	@Override
	public void stubCommandQueued() {
		fMIStubCommandBase.stubCommandQueued();
	}

	@Override
	public void stubCommandRemoved() {
		fMIStubCommandBase.stubCommandRemoved();
	}

	@Override
	public void stubCommandSent() {
		fMIStubCommandBase.stubCommandSent();
	}

	/**
	 * Always false, taken from the base.
	 */
	public boolean supportsThreadAndFrameOptions() {
		return fMIStubCommandBase.supportsThreadAndFrameOptions();
	}

	/**
	 * Always false, taken from the base.
	 */
	public boolean supportsThreadGroupOption() {
		return fMIStubCommandBase.supportsThreadGroupOption();
	}

}
