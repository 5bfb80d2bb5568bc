// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIExecAsyncOutput: GDB/MI exec-async-output ("*" record),  a change of the target's run state.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIExecAsyncOutput extends MIAsyncRecord {

	@Override
	protected char getPrefix() {
		return '*';
	}
}
