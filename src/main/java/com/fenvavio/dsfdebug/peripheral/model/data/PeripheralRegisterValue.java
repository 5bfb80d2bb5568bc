/*
 * Turns a format name, matched without regard to case, into one of the superclass's format
 * constants and passes it with the stub to the superclass constructor.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.debugcommon.stub.StubRegister;

public class PeripheralRegisterValue extends CRTRegisterValue2 {
	private static String[] formatNames = {
		"binary", "decimal", "hex", "hex0x", "unsigned_decimal"
	};
	/**
	 * Parallel to formatNames: each index holds the constant for the name at the same index.
	 */
	private static int[] formats = { 
		BINARY_FORMAT, DECIMAL_FORMAT, HEX_FORMAT, HEX0X_FORMAT, UNSIGNED_DECIMAL_FORMAT
	};
	
	// unknown format names fall back to the "hex0x" format
	private static int getFormat(String formatString) {
		for (int ii = 0; ii < formatNames.length; ++ii) {
			if (formatNames[ii].equalsIgnoreCase(formatString))
				return formats[ii];
		}
		return HEX0X_FORMAT;
		
	}

	public PeripheralRegisterValue(StubRegister value, String format) {
		super(value, getFormat(format));
	}
}
