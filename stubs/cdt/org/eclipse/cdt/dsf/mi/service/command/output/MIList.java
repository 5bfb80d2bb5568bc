// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIList: a "[...]" value of GDB/MI output.
package org.eclipse.cdt.dsf.mi.service.command.output;

/** Holds either results or values. */
public class MIList extends MIValue {

	private MIResult[] fResults = new MIResult[0];
	private MIValue[] fValues = new MIValue[0];

	public MIResult[] getMIResults() {
		return fResults;
	}

	public void setMIResults(MIResult[] results) {
		fResults = results;
	}

	public MIValue[] getMIValues() {
		return fValues;
	}

	public void setMIValues(MIValue[] values) {
		fValues = values;
	}

	static String join(Object[] items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items)
			sb.append(sb.length() > 0 ? "," : "").append(item); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString();
	}

	@Override
	public String toString() {
		return '[' + join(fResults.length > 0 ? fResults : fValues) + ']';
	}
}
