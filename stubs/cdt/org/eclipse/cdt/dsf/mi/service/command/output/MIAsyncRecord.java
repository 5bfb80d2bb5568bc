// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIAsyncRecord: an "[token]*|+|=class,results" record of GDB/MI output.
package org.eclipse.cdt.dsf.mi.service.command.output;

public abstract class MIAsyncRecord extends MIOOBRecord {

	private int fToken = -1;
	private String fAsyncClass = ""; //$NON-NLS-1$
	private MIResult[] fResults = new MIResult[0];

	public int getToken() {
		return fToken;
	}

	public void setToken(int token) {
		fToken = token;
	}

	public String getAsyncClass() {
		return fAsyncClass;
	}

	public void setAsyncClass(String asyncClass) {
		fAsyncClass = asyncClass;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	public void setMIResults(MIResult[] results) {
		fResults = results;
	}

	/** '*', '+' or '='. */
	protected abstract char getPrefix();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (fToken >= 0)
			sb.append(fToken);
		sb.append(getPrefix()).append(fAsyncClass);
		for (MIResult result : fResults)
			sb.append(',').append(result);
		return sb.append('\n').toString();
	}
}
