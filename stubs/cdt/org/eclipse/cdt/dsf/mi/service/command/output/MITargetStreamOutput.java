// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MITargetStreamOutput: GDB/MI target-stream-output ("@" record),  output of the program.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MITargetStreamOutput extends MIStreamRecord {

	@Override
	protected char getPrefix() {
		return '@';
	}
}
