// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord: the "[token]^class,results" record that ends a command's reply.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIResultRecord {

	public static final String DONE = "done"; //$NON-NLS-1$
	public static final String ERROR = "error"; //$NON-NLS-1$

	private int fToken = -1;
	private String fResultClass = ""; //$NON-NLS-1$
	private MIResult[] fResults = new MIResult[0];

	/** The token of the command, or -1. */
	public int getToken() {
		return fToken;
	}

	public void setToken(int token) {
		fToken = token;
	}

	public String getResultClass() {
		return fResultClass;
	}

	public void setResultClass(String resultClass) {
		fResultClass = resultClass;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	public void setMIResults(MIResult[] results) {
		fResults = results;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (fToken >= 0)
			sb.append(fToken);
		sb.append('^').append(fResultClass);
		for (MIResult result : fResults)
			sb.append(',').append(result);
		return sb.toString();
	}
}
