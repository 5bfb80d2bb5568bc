/*
 * Pulls a hexadecimal address out of the console text of an MI command's output. The constructor
 * parses once, and getAddress returns the result, which stays null when no token matches.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord;

public class CLIDsfInfoAddressInfo extends MIInfo {
	
	private static final String HEX_STRING = "(?i)0x[0-9a-f]+";
	
	String address;
	
	public CLIDsfInfoAddressInfo(MIOutput out) {
		super(out);
		parse();
	}
	
	public String getAddress() {
		return address;
	}

	protected void parse() {
		MIOOBRecord[] oobrs = getMIOutput().getMIOOBRecords();
		for (int i = 0; i < oobrs.length; i++) {
			if (!(oobrs[i] instanceof MIConsoleStreamOutput)) {
				continue;
			}
			MIStreamRecord streamRecord = (MIStreamRecord) oobrs[i];
			// Each console record is split on single spaces, and the first whole token matching
			// HEX_STRING wins for that record. A later record with a match overwrites it, so the
			// last matching record decides. Example: "Symbol x is at 0x4000 in section" yields
			// "0x4000", but "0x4000." would not match.
			String parts[] = streamRecord.getString().split(" ");
			for (int j = 0; j < parts.length; j++) {
				if (parts[j].matches(HEX_STRING)) {
					address = parts[j];
					break;
				}
			}
		}
		if (address != null && address.isEmpty()) {
			address = null;
		}
	}
	
}
