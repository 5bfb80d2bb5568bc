// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIRegisterValue: a register number with its value.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIRegisterValue {

	private final int fNumber;
	private final String fValue;

	public MIRegisterValue(int number, String value) {
		fNumber = number;
		fValue = value;
	}

	public int getNumber() {
		return fNumber;
	}

	public String getValue() {
		return fValue;
	}

	@Override
	public String toString() {
		return "number=\"" + fNumber + "\",value=\"" + fValue + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
