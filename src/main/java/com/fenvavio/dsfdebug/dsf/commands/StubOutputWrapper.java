package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.console.IConsoleListener;
import com.fenvavio.utils.general.DebugLogging;

/**
 * This class listens to a ConsoleStreamer and collects the messages it receives.
 * 
 */
public class StubOutputWrapper implements IConsoleListener
{

	private ConsoleStreamer consoleStreamer = null;

	private DebugLogging debugLog = null;

	private StringBuilder buffer = new StringBuilder();

	/**
	 * This is a regular expression for split. It matches a line feed followed by a carriage
	 * return, so a plain "\r\n" pair does not split the output.
	 */
	private final static String NEWLINES = "\\n\\r";

	public StubOutputWrapper(ConsoleStreamer consoleStreamer)
	{
		this.consoleStreamer = consoleStreamer;
		if (consoleStreamer != null)
		{
			consoleStreamer.addListener(this);
		}
		debugLog = DebugLogging.getLog("DEBUGLOG");
	}

	/**
	 * Dispose the entire object for GC. The object will not be useable after this method is called.
	 */
	public void dispose()
	{
		if (consoleStreamer != null)
		{
			consoleStreamer.removeListener(this);
		}
		// After dispose, getOutput returns an empty array.
		buffer = null;
		consoleStreamer = null;
	}

	/**
	 * @return all the messages received, split at each "\n\r" sequence.
	 */
	public String[] getOutput()
	{
		if (buffer == null)
		{
			return new String[0];
		}
		return buffer.toString().split(NEWLINES);
	}

	/**
	 * Appends all characters of text to internal buffer.
	 */
	@Override
	public void messageReceived(String text)
	{
		if (debugLog.isLogging())
		{
			debugLog.write(String.format("Received:'%s'\n", text));
		}
		buffer.append(text);
	}

	/**
	 * Clears the internal buffer.
	 */
	public void reset()
	{
		// Output collected before this call is dropped, so getOutput reports only messages that
		// arrive afterwards.
		buffer = new StringBuilder();
	}

}
