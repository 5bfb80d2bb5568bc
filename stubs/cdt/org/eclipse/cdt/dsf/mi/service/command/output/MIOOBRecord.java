// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord: an out-of-band record of GDB/MI output (async or stream).
package org.eclipse.cdt.dsf.mi.service.command.output;

public abstract class MIOOBRecord {
}
