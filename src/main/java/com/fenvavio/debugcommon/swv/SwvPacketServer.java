package com.fenvavio.debugcommon.swv;

import com.fenvavio.debugcommon.stub.StubMsgServer;

import java.io.ByteArrayOutputStream;

/**
 * A TCP server on 127.0.0.1 to which the debug stub connects to send SWV (serial wire viewer)
 * packets. It keeps what it receives, and hands it to its listeners as it comes.
 */
public class SwvPacketServer extends StubMsgServer {

	private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

	public SwvPacketServer(int port) {
		super(port);
	}

	@Override
	protected void received(byte[] buffer, int length) {
		synchronized (packets) {
			packets.write(buffer, 0, length);
		}
		super.received(buffer, length);
	}

	/** The bytes received so far. */
	public byte[] getPackets() {
		synchronized (packets) {
			return packets.toByteArray();
		}
	}
}
