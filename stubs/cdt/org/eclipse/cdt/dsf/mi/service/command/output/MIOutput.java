// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIOutput: GDB/MI output, a command's reply or an out-of-band record.
package org.eclipse.cdt.dsf.mi.service.command.output;

/**
 * A command's reply holds its result record and the out-of-band records that GDB wrote after the
 * previous reply; an event holds one out-of-band record.
 */
public class MIOutput {

	private final MIResultRecord fResultRecord;
	private final MIOOBRecord[] fOOBRecords;

	public MIOutput() {
		this(null, new MIOOBRecord[0]);
	}

	public MIOutput(MIOOBRecord oob) {
		this(null, new MIOOBRecord[] { oob });
	}

	public MIOutput(MIResultRecord rr, MIOOBRecord[] oobs) {
		fResultRecord = rr;
		fOOBRecords = oobs;
	}

	/** The result record, or null for an event. */
	public MIResultRecord getMIResultRecord() {
		return fResultRecord;
	}

	public MIOOBRecord[] getMIOOBRecords() {
		return fOOBRecords;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (MIOOBRecord oob : fOOBRecords)
			sb.append(oob);
		if (fResultRecord != null)
			sb.append(fResultRecord).append('\n');
		return sb.toString();
	}
}
