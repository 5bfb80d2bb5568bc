// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.ICommandControl: queues commands for a debugger.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

public interface ICommandControl {

	/** Queues the command; the monitor gets its result, or fails with the debugger's error. */
	<V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm);

	/** Removes a command that has not been sent yet. */
	void removeCommand(ICommandToken token);

	void addCommandListener(ICommandListener listener);

	void removeCommandListener(ICommandListener listener);

	void addEventListener(IEventListener listener);

	void removeEventListener(IEventListener listener);
}
