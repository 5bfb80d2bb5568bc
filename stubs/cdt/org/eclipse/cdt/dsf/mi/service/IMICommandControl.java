// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMICommandControl: a command control for GDB/MI commands.
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

public interface IMICommandControl extends ICommandControlService {

	/** The factory that the session's services create their MI commands with. */
	CommandFactory getCommandFactory();
}
