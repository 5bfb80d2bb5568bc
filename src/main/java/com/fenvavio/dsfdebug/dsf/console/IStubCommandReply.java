/*
 * Declares a message buffer and notification callbacks for the stages of a stub command.
 */
package com.fenvavio.dsfdebug.dsf.console;

public interface IStubCommandReply {
	StringBuffer getMsgBuffer();

	void replyComplete();

	void stubCommandDone();

	void stubCommandQueued();

	void stubCommandRemoved();

	void stubCommandSent();
}
