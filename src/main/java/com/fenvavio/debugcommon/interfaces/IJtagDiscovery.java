package com.fenvavio.debugcommon.interfaces;

/**
 * Discovery of the debug connection to a target.
 */
public interface IJtagDiscovery {

	/** What the stub connects for. */
	enum ConnectionType {
		DEBUGGING
	}

	/** The debug connection (wire) between probe and target. */
	enum WireType {
		SWD, JTAG
	}

	/** Stub options for the connection, or null. */
	String getStubParameter(ConnectionType connectionType, WireType wireType);

	boolean isJtagEnabled();
}
