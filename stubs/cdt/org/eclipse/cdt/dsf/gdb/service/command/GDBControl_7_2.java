// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.command.GDBControl_7_2: the GDB command control for GDB 7.2 and later.
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GDBControl_7_2 extends GDBControl {

	public GDBControl_7_2(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session, config, factory);
	}
}
