// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.ICommandListener: told of each step of a command's life.
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandListener {

	void commandQueued(ICommandToken token);

	void commandSent(ICommandToken token);

	void commandRemoved(ICommandToken token);

	void commandDone(ICommandToken token, ICommandResult result);
}
