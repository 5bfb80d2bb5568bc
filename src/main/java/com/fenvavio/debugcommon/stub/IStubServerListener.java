package com.fenvavio.debugcommon.stub;

/**
 * Receives what the debug stub sends to a StubMsgServer.
 */
public interface IStubServerListener {

	/**
	 * Called on the server's reader thread for each chunk read, in order. The buffer is only valid
	 * during the call.
	 */
	void bufferReceived(byte[] buffer, int bufferLength);
}
