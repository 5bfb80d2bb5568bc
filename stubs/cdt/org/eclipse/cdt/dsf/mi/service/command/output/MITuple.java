// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MITuple: a "{...}" value of GDB/MI output.
package org.eclipse.cdt.dsf.mi.service.command.output;

/** Holds results; a tuple written with bare values holds those instead. */
public class MITuple extends MIValue {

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

	@Override
	public String toString() {
		return '{' + MIList.join(fResults.length > 0 ? fResults : fValues) + '}';
	}
}
