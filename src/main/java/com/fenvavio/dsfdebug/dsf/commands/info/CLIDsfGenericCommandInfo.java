/*
 * Collects the text of each console stream record in a finished MI command's out-of-band output,
 * in arrival order. The constructor runs parse once, and getInfo returns that text as a new string
 * array on every call.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import java.util.ArrayList;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord;

public class CLIDsfGenericCommandInfo extends MIInfo {

	protected ArrayList<String> info;
	
	public CLIDsfGenericCommandInfo(MIOutput out) {
		super(out);
		parse();
	}
	
	public String[] getInfo() {
		return info.toArray(new String[info.size()]);
	}

	protected void parse() {
		// The list is reset before the done check, so an unfinished command gives an empty array
		// from getInfo rather than a null list.
		info = new ArrayList<String>();

		if (!isDone()) {
			return;
		}
			
		MIOOBRecord[] oobrs = getMIOutput().getMIOOBRecords();
		for (int i = 0; i < oobrs.length; i++) {
			if (!(oobrs[i] instanceof MIConsoleStreamOutput)) {
				continue;
			}
			MIStreamRecord streamRecord = (MIStreamRecord) oobrs[i];
			info.add(streamRecord.getString());
		}		
	}
	
}
