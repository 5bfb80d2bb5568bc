/*
 * Turns raw register value strings into display text in one of several formats and tracks whether
 * a register's value changed between updates. The static helpers parse with toInt, either as
 * binary or through Long.decode depending on the format's radix entry, and render the resulting
 * 32-bit int with toString; formatValue chains the two and returns input it cannot parse
 * unchanged. An instance holds one StubRegister and a display format, feeds the register's main
 * and alternate strings through formatValue in getValueString, and update replaces the register.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import com.fenvavio.debugcommon.stub.StubRegister;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * Represents the value of a register.
 */
public class CRTRegisterValue2 implements IValue {

	/**
	 * Indexed by the format constants, so its order must follow them, up to NATURAL_FORMAT (7).
	 * Only BINARY_FORMAT (1) maps to radix 2, and only radix 2 makes toInt parse binary.
	 */
	private static int formatToRadix[] = { 16, 2, 10, 16, 16, 16, -10, 16 };

	private static final String EMPTY_STRING = "";

	public final static int ALT_VALUE = 1;
	public final static int NUMERIC_VALUE = 2;

	// display formats
	public final static int BINARY_FORMAT = 1;
	public final static int DECIMAL_FORMAT = 2;
	public final static int HEX_FORMAT = 3;
	public final static int HEX0X_FORMAT = 4;
	public final static int FLOAT_FORMAT = 5;
	public final static int UNSIGNED_DECIMAL_FORMAT = 6;
	public final static int NATURAL_FORMAT = 7;
	private final static String sBINARY = "0b";
	private final static String sDECIMAL = EMPTY_STRING;
	private final static String sHEX0X = "0x";
	private final static String sHEX = EMPTY_STRING;

	private final static int VALUE = 0;

	private final static String ZERO = "0";

	/*
	 * Returns the appropriate value in the desired format
	 */
	public static String formatValue(String sval, int format) {
		if (sval == null)
			return null;

		int intVal = 0;
		try {
			// Only NumberFormatException is caught, so a format outside 0 to 7 throws
			// ArrayIndexOutOfBoundsException from the table. Example: "0x1F" with DECIMAL_FORMAT
			// gets radix 10, decodes to 31 and yields "31"; "abc" comes back as "abc".
			intVal = toInt(sval, formatToRadix[format]);
		} catch (NumberFormatException e) {
			return sval;
		}

		return toString(intVal, format);
	}

	/*
	 * Determines if the expression is numeric. Allows for dec, & hex
	 */
	public static boolean isNumeric(String expression) {
		// The prefix is at most one of "0x", "+" or "-", and hex digits need no 0x, so "ff" and
		// "+10" match while "-0x1" and "" do not.
		return expression.matches("(0x|\\+|\\-)?[0-9A-Fa-f]+");
	}

	// Padding is currently not applied; the string is returned unchanged
	private static String padString(String s, int n, char c, boolean paddingLeft) {
		StringBuilder str = new StringBuilder(s);
		return str.toString();
	}

	public static int toInt(String sval, int radix) throws NumberFormatException {
		if (sval.toLowerCase().startsWith(sBINARY)) {
			sval = sval.substring(sBINARY.length());
		}
		long longVal = 0;
		if (radix == 2) {
			longVal = Long.parseLong(sval, radix);
		} else {
			// Here the radix value itself is unused and the prefix decides: "0x10" gives 16, "010"
			// gives 8 as octal, "10" gives 10.
			longVal = Long.decode(sval);
		}
		// The int cast keeps the low 32 bits, so "0x1FFFFFFFF" becomes -1; text beyond the long
		// range has already thrown NumberFormatException above.
		return (int) (longVal & (long) 0xffffffff);
	}

	public static String toString(int intVal, int format) {

		String converted;
		String prefix = EMPTY_STRING;
		int padLen = 10;

		// For intVal -1: HEX_FORMAT gives "ffffffff", HEX0X_FORMAT "0xffffffff", BINARY_FORMAT
		// "0b" followed by 32 ones, UNSIGNED_DECIMAL_FORMAT "4294967295"; DECIMAL_FORMAT,
		// NATURAL_FORMAT and unknown formats reach the last branch and give "-1".
		if (format == HEX_FORMAT) {
			prefix = EMPTY_STRING;
			padLen = 8;
			converted = Integer.toHexString(intVal);
		} else if (format == HEX0X_FORMAT) {
			prefix = sHEX0X;
			padLen = 8;
			converted = Integer.toHexString(intVal);
		} else if (format == BINARY_FORMAT) {
			prefix = sBINARY;
			padLen = 32;
			converted = Integer.toBinaryString(intVal);
		} else if (format == FLOAT_FORMAT) {
			// The bits are reinterpreted, not converted, so 0x3f800000 renders as "1.0".
			float floatValue = Float.intBitsToFloat(intVal);
			converted = Float.toString(floatValue);
		} else if (format == UNSIGNED_DECIMAL_FORMAT) {
			converted = Integer.toUnsignedString(intVal);
		} else {
			converted = Integer.toString(intVal);
		}

		// Lower-casing only changes float output, such as "NaN" to "nan" or "1.0E10" to "1.0e10";
		// hex digits are already lower case.
		converted = prefix + padString(converted.toLowerCase(), padLen, '0', true);

		return converted;
	}

	private int displayFormat = HEX0X_FORMAT;

	StubRegister value;

	/**
	 * Constructor for CRTRegisterValue2.
	 */
	public CRTRegisterValue2(StubRegister value, int format) {
		super();
		this.value = value;
		displayFormat = format;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	public IDebugTarget getDebugTarget() {
		return null;
	}

	public ILaunch getLaunch() {
		return null;
	}

	public String getModelIdentifier() {
		return null;
	}

	public String getReferenceTypeName() throws DebugException {
		return null;
	}

	public String getValueString() throws DebugException {
		return getValueString(VALUE);
	}

	/**
	 * VALUE gives the formatted main value, ALT_VALUE appends the formatted alternate value in
	 * brackets, NUMERIC_VALUE gives only the alternate value as 0x hex or "0", and other types
	 * give "". Example: main "0x10", alternate "0x2", DECIMAL_FORMAT and ALT_VALUE give "16[2]".
	 */
	public String getValueString(int type) {
		String sValue = EMPTY_STRING;
		if (value == null)
			return sValue;

		switch (type) {
		case VALUE:
			sValue = EMPTY_STRING;
			break;

		case ALT_VALUE: {
			String altValue = formatValue(value.getAltValue(), displayFormat);
			if (altValue == null)
				sValue = EMPTY_STRING;
			else
				sValue = "[" + altValue + "]";
			break;
		}

		case NUMERIC_VALUE: {
			String numericValue = formatValue(value.getAltValue(), HEX0X_FORMAT);
			sValue = (numericValue != null) ? numericValue : ZERO;
			return sValue;
		}

		default:
			return sValue;
		}

		sValue = formatValue(value.getValue(), displayFormat) + sValue;
		return sValue;
	}

	public IVariable[] getVariables() throws DebugException {
		return null;
	}

	public boolean hasVariables() throws DebugException {
		return false;
	}

	public boolean isAllocated() throws DebugException {
		return false;
	}

	public void setDisplayFormat(int displayFormat) {
		this.displayFormat = displayFormat;
	}

	/**
	 * Stores the new value and reports whether it differs from the previous one.
	 */
	public boolean update(StubRegister value) {
		// A volatile register is not stored either, so the next update is compared with the last
		// non-volatile register.
		if (value.isVolatile()) {
			// Volatile registers are reported as unchanged
			return false;
		}

		StubRegister oldValue = this.value;
		this.value = value;
		boolean changed = true;
		// The first register stored always counts as changed; later ones are compared with
		// StubRegister.equals.
		if (oldValue != null) {
			changed = !oldValue.equals(this.value);
		}
		return changed;
	}

}
