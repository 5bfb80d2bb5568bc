// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.ICommand: a command for a command control service.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface ICommand<V extends ICommandResult> {

	/** A command that does the work of both this one and the given one, or null when there is none. */
	ICommand<? extends ICommandResult> coalesceWith(ICommand<? extends ICommandResult> command);

	IDMContext getContext();
}
