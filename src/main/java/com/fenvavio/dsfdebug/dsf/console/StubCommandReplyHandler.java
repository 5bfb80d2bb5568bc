package com.fenvavio.dsfdebug.dsf.console;

import com.fenvavio.utils.general.Reporter;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandListener;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;

/**
 * Hands console replies to monitor commands to queued IStubCommandReply handlers, first in, first
 * out. Each reply ends with sCOMPLETED.
 */
public class StubCommandReplyHandler implements IConsoleListener, ICommandListener {
    private final ConsoleStreamer            consoleStreamer; 
    private final ICommandControlService     fCommandControl;
    /**
     * Collects console text across calls until a completion marker arrives.
     */
    private StringBuffer                     messageBuffer = new StringBuffer();
    /**
     * The head of the queue receives the next completed reply, so the order of addReplyHandler
     * calls decides which reply goes to which handler.
     */
    private final ConcurrentLinkedQueue<IStubCommandReply>    replyQueue  = new ConcurrentLinkedQueue<IStubCommandReply>();

	/**
	 * Marks the end of a reply. The text must match the stub output exactly, including the period.
	 */
	public static final String sCOMPLETED = "Ni: monitor command completed.";
	// Constant for splitting return text to lines
    private static final String splitPattern = "\n|\r\n";
    
    // Trace identifier used for Reporter output
    private static final String TRACE_ID = "com.fenvavio.dsfdebug.dsf.console";

    /*
     * Constructor
     */
    public StubCommandReplyHandler(ConsoleStreamer cStreamer, ICommandControlService commandControl) {
        consoleStreamer = cStreamer;
        consoleStreamer.addListener(this);
        fCommandControl =  commandControl;
        fCommandControl.addCommandListener(this);
    }

    /*
     * Dispose 
     */
	public void dispose() {
		terminate();
		messageBuffer = null;
	}

	/*
	 * Add a CommandReplyHandler to queue for future callback with message
	 */
	public void addReplyHandler(IStubCommandReply replyHandler) {
    	// ConcurrentLinkedQueue rejects null, so replyHandler must not be null.
    	replyQueue.add(replyHandler);
    	Reporter.trace(TRACE_ID, "Added to queue:" + replyHandler.toString());
    }
    
	/*
     * @see org.eclipse.cdt.dsf.debug.service.command.ICommandListener#commandDone(org.eclipse.cdt.dsf.debug.service.command.ICommandToken, org.eclipse.cdt.dsf.debug.service.command.ICommandResult)
     */
    public void commandDone(ICommandToken token, ICommandResult result) {
    	ICommand<? extends ICommandResult> cmd = token.getCommand();
    	// Only commands that themselves implement IStubCommandReply are notified; all other
    	// commands are ignored. The same holds for the other three listener callbacks.
    	if (cmd instanceof IStubCommandReply) {
        	Reporter.trace(TRACE_ID, "commandDone:" + cmd.toString());
    		((IStubCommandReply) cmd).stubCommandDone();
    	}
    }

    /*
     * @see org.eclipse.cdt.dsf.debug.service.command.ICommandListener#commandQueued(org.eclipse.cdt.dsf.debug.service.command.ICommandToken)
     */
    public void commandQueued(ICommandToken token) {
    	ICommand<? extends ICommandResult> cmd = token.getCommand();
    	if (cmd instanceof IStubCommandReply) {
        	Reporter.trace(TRACE_ID, "commandQueued:" + cmd.toString());
    		((IStubCommandReply) cmd).stubCommandQueued();
    	}
    }

    /*
     * @see org.eclipse.cdt.dsf.debug.service.command.ICommandListener#commandRemoved(org.eclipse.cdt.dsf.debug.service.command.ICommandToken)
     */
    public void commandRemoved(ICommandToken token) {
    	ICommand<? extends ICommandResult> cmd = token.getCommand();
    	if (cmd instanceof IStubCommandReply) {
        	Reporter.trace(TRACE_ID, "commandRemoved:" + cmd.toString());
    		((IStubCommandReply) cmd).stubCommandRemoved();
    	}
    }

    /*
     * @see org.eclipse.cdt.dsf.debug.service.command.ICommandListener#commandSent(org.eclipse.cdt.dsf.debug.service.command.ICommandToken)
     */
    public void commandSent(ICommandToken token) {
    	ICommand<? extends ICommandResult> cmd = token.getCommand();
    	if (cmd instanceof IStubCommandReply) {
        	Reporter.trace(TRACE_ID, "commandSent:" + cmd.toString());
    		((IStubCommandReply) cmd).stubCommandSent();
    	}
    }

    public void messageReceived(String text){
    	// Check if we have any handlers waiting
    	IStubCommandReply cmdReply = replyQueue.peek();
		// With no handler waiting, the text is not buffered. Output that arrives before
		// addReplyHandler never reaches a handler.
		if (cmdReply == null) {
			return;
		}

		messageBuffer.append(text);
		
		// Check that buffer contains complete message
		int completedPos = messageBuffer.indexOf(sCOMPLETED);
		// One chunk may hold several markers. The loop stops when the queue empties, and leftover
		// text, including further markers, stays buffered for a later handler.
		while(completedPos >= 0 && cmdReply != null) {
			processReply(cmdReply, messageBuffer.substring(0, completedPos));
			// The handler is dequeued only after replyComplete() has returned.
			replyQueue.remove();
			cmdReply = replyQueue.peek();
			// Deletes the marker as well. "abcNi: monitor command completed.xyz" gives "abc" to
			// the handler and leaves "xyz" in the buffer.
			messageBuffer.delete(0, completedPos + sCOMPLETED.length());
			completedPos = messageBuffer.indexOf(sCOMPLETED);
		}
    }

    public void messageReceived2(String text){
    	// Check if we have any handlers waiting for a message
    	IStubCommandReply cmdReply = replyQueue.peek();
    	
		if (cmdReply == null) {
			return;
		}
		// Add message to the handlers buffer
		StringBuffer msgBuffer = cmdReply.getMsgBuffer();
		// This path accumulates text in the head handler's own buffer rather than in
		// messageBuffer.
		msgBuffer.append(text);
		
		// Check that buffer contains complete message
		if (msgBuffer.lastIndexOf(sCOMPLETED) < 0)  {
			return;
		}
		
		// Following breaks message into lines, one per message,
		// so we can check on each message for initial characters
		// that are usually of the form: 
		//     Ni: monitor command completed.
		// or, 
		//     Pi : Set flushpara to 0
		// where short status messages (starting with 'L' or 'P')
		// will be filtered out.
		String[] messages = msgBuffer.toString().split(splitPattern);
		
		// The buffer content is already copied into messages, so it is cleared and rebuilt from
		// the lines that pass the filter.
		msgBuffer.setLength(0);
		for (String message : messages) {
			String msg = message.trim();
			if (shouldMessageBeFiltered(msg)) {
				continue;
			}
			
			int completedPos = msg.indexOf(sCOMPLETED);
			if (completedPos >= 0) {
				// Text before the marker on the same line is kept. A marker alone on its line adds
				// nothing.
				if (completedPos > 0) {
					msgBuffer.append(msg.substring(0, completedPos));
					msgBuffer.append('\n');
				}
		    	// Get next reply
				cmdReply = replyQueue.poll();
				if (cmdReply != null) { 
					Reporter.trace(TRACE_ID, String.format("completed %s:%s", cmdReply.toString(), msgBuffer.toString()));
					cmdReply.replyComplete();
				} else {
					Reporter.trace(TRACE_ID, String.format("No reply handler for: %s", msgBuffer.toString()));					
				}
			} else {
				msgBuffer.append(msg);
				msgBuffer.append('\n');
			}
		}
	}

	private void processReply(IStubCommandReply cmdReply, String replyString) {
		StringBuffer thisBuffer = cmdReply.getMsgBuffer();
		// Cleared so the handler's buffer holds only this reply.
		thisBuffer.setLength(0);
		// Each line is trimmed. Blank lines between text lines are kept as empty lines, because
		// they are too short to be filtered.
		String[] messages = replyString.split(splitPattern);
		
		for (String message : messages) {
			String msg = message.trim();
			if (shouldMessageBeFiltered(msg)) {
				continue;
			}
			thisBuffer.append(msg);
			thisBuffer.append('\n');
		}
		Reporter.trace(TRACE_ID, String.format("completed %s:%s", cmdReply.toString(), thisBuffer.toString()));
		cmdReply.replyComplete();
	}

	/*
	 * Remove a CommandReplyHandler from queue
	 */
	public void removeReplyHandler(IStubCommandReply replyHandler) {
    	// Removes only the first matching entry.
    	replyQueue.remove(replyHandler);
    	Reporter.trace(TRACE_ID, "Removed from queue:" + replyHandler.toString());
    }
    
    /**
     * True only when the third character is ':' or '.' and the first is an uppercase 'L' or 'P'.
     * "Pi: x" is dropped; "Pi : x" has a space third and is kept. Lines under three characters are
     * always kept.
     */
    private boolean shouldMessageBeFiltered(String msg) {
		// Filter stub status messages based on their text, such as
		// "Pi : Set flushpara to 0": anything that starts with
		// 'L' or 'P' and has a ':' or '.' as its third character.
		boolean filter = false;
		
		if (msg.length() < 3)
			return filter;
		
		char colonOrDot = msg.charAt(2);  // filter on a ":" or "."   in 3rd char	
		char msgType =  msg.charAt(0);    // only really check "L" or "P"
		if (colonOrDot == ':' || colonOrDot == '.') {
			switch(msgType) {
			default:
				break;
				// if new text starts with either of these, filter it
			case 'L':
			case 'P':
				filter = true;
				break;
			}
		}
		return filter;
	}

	/**
	 * Detaches the console listener and the command listener added in the constructor.
	 */
	public void terminate() {
		consoleStreamer.removeListener(this);
		fCommandControl.removeCommandListener(this);
	}
}
