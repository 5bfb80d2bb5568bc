package com.fenvavio.debugcommon.swv;

import com.fenvavio.debugcommon.stub.StubMsgServer;

/**
 * A TCP server on 127.0.0.1 to which the debug stub connects to send SWV (serial wire viewer)
 * packets. It hands what it receives to its listeners as it comes.
 */
public class SwvPacketServer extends StubMsgServer {

	public SwvPacketServer(int port) {
		super(port);
	}
}
