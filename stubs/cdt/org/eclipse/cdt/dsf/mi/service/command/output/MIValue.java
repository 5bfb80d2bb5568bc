// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIValue: a value in GDB/MI output (constant, tuple or list).
package org.eclipse.cdt.dsf.mi.service.command.output;

public abstract class MIValue {
}
