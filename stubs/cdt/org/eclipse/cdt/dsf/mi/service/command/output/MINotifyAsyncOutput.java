// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MINotifyAsyncOutput: GDB/MI notify-async-output ("=" record),  a note of a change.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MINotifyAsyncOutput extends MIAsyncRecord {

	@Override
	protected char getPrefix() {
		return '=';
	}
}
