package com.fenvavio.debugcommon.stub;

/**
 * The stub could not read or write a register; the message is the stub's.
 */
public class StubRegisterException extends Exception {

	private static final long serialVersionUID = 1L;

	public StubRegisterException(String message) {
		super(message);
	}
}
