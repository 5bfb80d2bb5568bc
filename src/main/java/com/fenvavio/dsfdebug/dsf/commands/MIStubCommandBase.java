package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReply;
import com.fenvavio.dsfdebug.dsf.console.IStubCommandReplyHandler;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.core.runtime.Assert;

/**
 * Common base functionality for DSF commands that are proxying GDB CLI monitor commands.
 */
public class MIStubCommandBase implements IStubCommandReply {

	// Command timeout (10 seconds normally, 1 seconds when tracing)
	private final long MAX_WAIT_TIME_MS = (Activator.getDefault().isTracing() ? 1 : 10) * 1000;

	//------------------------------------------------------------------
	// Member fields
	//------------------------------------------------------------------

	/** The actual command event handler */
	private final IStubCommandReplyHandler	fCommandReplyHandler;

	/** Completion event received from command processor */
	private volatile boolean				completeReceived = false;


	/** Buffer to hold the monitor reply data **/
	private final StringBuffer				resultBuffer = new StringBuffer();

	/** Reference for the console streamer */
	private final ConsoleStreamer			fConsoleStreamer;

	/** Options used to perform thread operations */
	private final Object options;

	/**
	 * Construct.
	 * @param consoleStreamer The consoleStreamer in use.
	 * @param crtCommand The actual logic behind the command
	 */
	MIStubCommandBase(ConsoleStreamer consoleStreamer, IStubCommandReplyHandler crtCommand) {
		// Commands built this way carry null options.
		this(consoleStreamer, crtCommand, null);
	}

	/**
	 * Construct.
	 * @param consoleStreamer The consoleStreamer in use.
	 * @param crtCommand The actual logic behind the command
	 * @param options Options used to perform thread operations
	 */
	MIStubCommandBase(ConsoleStreamer consoleStreamer, IStubCommandReplyHandler crtCommand, Object options) {
		// A null handler fails the assertion. consoleStreamer is not checked, but queueing and
		// removal dereference it.
		Assert.isNotNull(crtCommand);

		fConsoleStreamer = consoleStreamer;
		fCommandReplyHandler = crtCommand;
		this.options = options;
	}

	void closedown() {
	}

    /**
     * Return the raw buffer containing command reply information
     */
	@Override
	public StringBuffer getMsgBuffer() {
		// This is the live buffer, not a copy. The reply text collected in it becomes the result.
		return resultBuffer;
	}

	public Object getOptions() {
		return options;
	}

    /**
     * Wait until replyComplete() has been called (or an error or
     * timeout occurs) and build the result from the reply buffer.
     *
     * @param output The MI output
     */
	public MIInfo getResult(MIOutput output) {
		// Stays empty on error or timeout, so the handler then receives "".
		String result = new String();

		try {
			// Here we will setup the timeout and wait for completion
			long end = System.currentTimeMillis() + MAX_WAIT_TIME_MS;
			// Polls every 100 ms until completion, an error result or the deadline. The deadline
			// is now + 10000 ms, or + 1000 ms when tracing.
			while (!completeReceived) {
				synchronized (this) {
					// Any MI result in the result record is treated as an error and ends the wait
					// at once.
					MIResultRecord rr = output.getMIResultRecord();
					MIResult		results[] = rr.getMIResults();

					// If the result record is indicating an error then display
					// report it here
					if (results.length > 0)
						throw new Exception(String.format("Error from %s: %s", fCommandReplyHandler.toString(), results[0]));

					// Not there yet, but... If there's been a timeout then throw an exception
					if (System.currentTimeMillis() > end)
						throw new InterruptedException(String.format("Timeout waiting for %s", fCommandReplyHandler.toString()));

					// Now wait for some change in state
					wait(100);
				}
			}

			// We've got the response, eat up the buffer and extract the various parts
			result = getMsgBuffer().toString();

			// Close things down
			closedown();
		}
		catch (Exception e)
		{
			// Errors and timeouts are reported, not propagated.
			Activator.getDefault().reportException(e);
		}

		// Return the contents
		return fCommandReplyHandler.getMonResult(output, result);
	}

    /**
     * Flag completion (getResult() waits for this)
     */
	@Override
	public void replyComplete() {
		// notify() needs the monitor held, and it wakes getResult() before its 100 ms wait ends.
		synchronized (this) {
			completeReceived = true;
			notify();
		}
	}

	@Override
	public void stubCommandDone() {
		// A command that failed or timed out got no reply; it must not keep the head of the
		// reply queue, or later replies would go to the wrong command.
		if (!completeReceived)
			fConsoleStreamer.removeCommandReplyHandler(this);
	}

	@Override
	public void stubCommandQueued() {
		// Registration lets the streamer deliver the reply to this object until
		// stubCommandRemoved() unregisters it.
		fConsoleStreamer.addCommandReplyHandler(this);
	}

	@Override
	public void stubCommandRemoved() {
		fConsoleStreamer.removeCommandReplyHandler(this);
	}

	@Override
	public void stubCommandSent() {
	}

	/**
	 * Always false for commands built on this base.
	 */
	boolean supportsThreadAndFrameOptions() { return false; }

	boolean supportsThreadGroupOption() { return false; }

	@Override
	public String toString() {
		return String.format("%s: %s", getClass().getSimpleName(), fCommandReplyHandler.toString());
	}
}
