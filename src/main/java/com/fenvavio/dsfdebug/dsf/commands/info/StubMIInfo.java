/*
 * Captures the text answer of a stub command: the passed-in result if not null, otherwise the
 * output's out-of-band records joined in order. The text is written to the plugin trace. The
 * buffer stays null when the command is not done, so getStubResult then returns null.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubMIInfo extends MIInfo {

	private StringBuilder stubResult;
	
	public StubMIInfo(MIOutput out, String stubMIResult) {
		super(out);

		if (isDone()) {
			StringBuilder sb;

			if (stubMIResult != null) {
				sb = new StringBuilder(stubMIResult);
			} else {
				sb = new StringBuilder();
				MIOOBRecord[] oobrs = getMIOutput().getMIOOBRecords();
				if (oobrs != null) {
					for (int i = 0; i < oobrs.length; i++) {
						sb.append(oobrs[i].toString());
					}
				}
			}
			
			Activator.getDefault().trace(sb.toString());
			stubResult = sb;
		}
	}
	
	public StringBuilder getStubResult() {
		return this.stubResult;
	}
}
