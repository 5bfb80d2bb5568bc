/*
 * Reads and writes one bit field inside a register value, with the field given as a bit range such
 * as "[7:4]" or "[3]" and values as decimal or 0x hex strings. The constructor parses the range
 * once into a shift, a width and two masks that every later call reuses: getValue and toHexString
 * shift the register right and mask out the field, and modifyValue clears the field's bits in the
 * register and ors in the new value.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import java.math.BigInteger;

public class FieldHandler {
	private final static String EMPTY_STRING = "";
	private final static String FIELD_SPLITTER = "\\[|\\:|\\]";
	private final static int START = 0;
	private final static int END = 1;
	private final static int DECIMAL = 10;
	private final static int HEXADECIMAL = 16;

	private final static String HEX_PREFIX = "0x";

	private BigInteger maskBit = BigInteger.ZERO; // mask bits
	private int numBit = 0; // number of bits
	private int shiftBit = 0;
	private BigInteger shiftedMask = BigInteger.ZERO;

	public FieldHandler(String offsetString) {
		parseField(offsetString);
	}

	public int getIntValue(String sValue) {
		// intValue keeps only the low 32 bits of fields wider than that.
		return getValue(sValue).intValue();
	}

	/**
	 * @return the numBit
	 */
	public int getNumBits() {
		return numBit;
	}

	private BigInteger getValue(String sValue) {
		BigInteger value = toBigInteger(sValue);
		BigInteger fieldValue = value.shiftRight(shiftBit);
		fieldValue = fieldValue.and(maskBit);
		return fieldValue;
	}

	public String modifyValue(int field, String currentValue) {
		return modifyValue(Integer.toString(field), currentValue);
	}

	public String modifyValue(String field, String currentValue) {
		// For "[7:4]", field "3" written into "0xA5" keeps 0x05, ors in 0x30 and returns "0x35";
		// field bits beyond the width are masked off.
		BigInteger fieldValue = toBigInteger(field);
		fieldValue = fieldValue.and(maskBit);
		BigInteger shiftedFieldValue = fieldValue.shiftLeft(shiftBit);

		BigInteger oldValue = toBigInteger(currentValue);
		BigInteger maskedOldValue = oldValue.and(shiftedMask);

		BigInteger newValue = maskedOldValue.or(shiftedFieldValue);
		return HEX_PREFIX + newValue.toString(HEXADECIMAL);
	}

	private void parseField(String offset) {
		// "[7:4]" splits into "", "7" and "4", and the empty part is skipped. Start 7 and end 4
		// give shiftBit 4, numBit 4, maskBit 0xF and shiftedMask the complement of 0xF0; "[3]"
		// copies start to end for a width of 1. A third number overflows bits[] and throws.
		String bitRange[] = offset.split(FIELD_SPLITTER);
		int j = 0;
		int bits[] = { -1, -1 };
		for (int i = 0; i < bitRange.length; i++) {
			if (bitRange[i].equals(EMPTY_STRING))
				continue;
			if (bitRange[i].startsWith(HEX_PREFIX) || bitRange[i].startsWith("0X")) {
				bits[j] = Integer.valueOf(bitRange[i].substring(2, bitRange[i].length()), HEXADECIMAL);
			} else {
				bits[j] = Integer.valueOf(bitRange[i]);
			}
			j++;
		}

		if (bits[END] == -1) {
			bits[END] = bits[START];
		}
		shiftBit = Math.min(bits[START], bits[END]);
		numBit = Math.max(bits[END], bits[START]) + 1 - shiftBit;
		maskBit = BigInteger.ONE.shiftLeft(numBit).subtract(BigInteger.ONE);
		shiftedMask = maskBit.shiftLeft(shiftBit).not();
	}

	public BigInteger toBigInteger(String sVal) {
		int radix = DECIMAL;
		// Only a lower-case "0x" selects hex; "0X10" or "ff" are read as decimal and throw
		// NumberFormatException.
		if (sVal.startsWith(HEX_PREFIX)) {
			sVal = sVal.substring(HEX_PREFIX.length());
			radix = HEXADECIMAL;
		}
		return new BigInteger(sVal, radix);
	}

	public String toHexString(String sValue) {
		return HEX_PREFIX + getValue(sValue).toString(HEXADECIMAL);
	}
}
