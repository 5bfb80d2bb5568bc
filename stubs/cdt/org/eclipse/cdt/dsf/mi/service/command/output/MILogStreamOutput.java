// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MILogStreamOutput: GDB/MI log-stream-output ("&" record),  GDB's own messages.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MILogStreamOutput extends MIStreamRecord {

	@Override
	protected char getPrefix() {
		return '&';
	}
}
