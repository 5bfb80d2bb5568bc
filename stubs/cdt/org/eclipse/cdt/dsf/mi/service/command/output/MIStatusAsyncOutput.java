// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIStatusAsyncOutput: GDB/MI status-async-output ("+" record),  progress of a slow command.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIStatusAsyncOutput extends MIAsyncRecord {

	@Override
	protected char getPrefix() {
		return '+';
	}
}
