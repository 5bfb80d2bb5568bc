// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIResult: a "variable=value" pair of GDB/MI output.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIResult {

	private String fVariable = ""; //$NON-NLS-1$
	private MIValue fValue;

	public String getVariable() {
		return fVariable;
	}

	public void setVariable(String variable) {
		fVariable = variable;
	}

	public MIValue getMIValue() {
		return fValue;
	}

	public void setMIValue(MIValue value) {
		fValue = value;
	}

	@Override
	public String toString() {
		return fVariable + '=' + fValue;
	}
}
