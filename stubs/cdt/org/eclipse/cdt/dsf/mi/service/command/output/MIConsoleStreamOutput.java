// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput: GDB/MI console-stream-output ("~" record),  text of GDB's console.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIConsoleStreamOutput extends MIStreamRecord {

	@Override
	protected char getPrefix() {
		return '~';
	}
}
