// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.ICommandResult: the result of an ICommand.
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommandResult {
}
