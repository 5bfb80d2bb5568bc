/*
 * Holds the text of a stub info command as one string: the passed-in result when not null,
 * otherwise the output's out-of-band records joined without separators. It stays empty when the
 * command is not done.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubInfoAllInfo extends MIInfo {
	
	String result = new String();
	
	public StubInfoAllInfo(MIOutput output, String stubResult) {
		super(output); 
		if (isDone()) {
			if (stubResult != null) {
				result = stubResult;
			} else {
				StringBuilder sb = new StringBuilder();
				MIOOBRecord[] oobrs = getMIOutput().getMIOOBRecords();
				if (oobrs != null) {
					for (int i = 0; i < oobrs.length; i++) {
						sb.append(oobrs[i].toString());
					}
				}
				result = sb.toString();
			}
		}
	}
	
	public String getResult() {
		return result;
	}
}
