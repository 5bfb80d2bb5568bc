package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReply;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReplyHandler;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Abstract implementation of the DSF command wrapper required to talk to the interpretor exec console.
 */
public abstract class MIStubCommandWrapper <V extends MIInfo> extends MICommand<V> implements IStubCommandReply, IStubCommandReplyHandler  {

	/** Reference for stub command processing */
	private MIStubCommandBase fMIStubCommandBase;

	//---------------------------------------------------------------------------
	// Standard constructor
	//---------------------------------------------------------------------------
	public MIStubCommandWrapper(IRunControl.IContainerDMContext ctx, ConsoleStreamer consoleStreamer, String strFmt) {
		// strFmt is placed inside double quotes without escaping, so it must not contain a double
		// quote. For example, "mon reset" becomes -interpreter-exec console "mon reset".
		super(ctx, String.format("-interpreter-exec console \"%s\"", strFmt));
		commonInit(consoleStreamer);
	}

	public MIStubCommandWrapper(IDMContext ctx, ConsoleStreamer consoleStreamer, String strFmt) {
		super(ctx, String.format("-interpreter-exec console \"%s\"", strFmt));
		commonInit(consoleStreamer);
	}

	// Common initialisation
	protected void commonInit(ConsoleStreamer consoleStreamer) {
		// Called from the constructors; an override runs before subclass field initialisers.
		fMIStubCommandBase = new MIStubCommandBase(consoleStreamer, this);
	}

	/**
	 * result holds the collected console text, and is "" after an error or timeout.
	 */
	@Override
	abstract public MIInfo getMonResult(MIOutput output, String result);


    /**
     * Return the raw buffer containing command reply information
     */
	@Override
	public StringBuffer getMsgBuffer() {
		// Returns the base's live buffer.
		return fMIStubCommandBase.getMsgBuffer();
	}

    /**
     * Wait until replyComplete() has been called (or an error or
     * timeout occurs) and build the result from the reply buffer.
     *
     * @param output The MI output
     */
	@Override
	public MIInfo getResult(MIOutput output) {
		// Blocks the caller for up to the base's timeout.
		return fMIStubCommandBase.getResult(output);
	}

    /**
     * Flag completion (getResult() waits for this)
     */
	@Override
	public void replyComplete() {
		fMIStubCommandBase.replyComplete();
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

	@Override
	public String toString() {
		// getOperation() shows the whole -interpreter-exec string, not just strFmt.
		return String.format("%s: %s", this.getClass().getSimpleName(), getOperation());
	}

}
