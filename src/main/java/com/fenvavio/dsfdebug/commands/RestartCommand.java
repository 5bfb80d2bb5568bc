/*
 * Command handler that forwards to the workbench's standard debug Restart command and mirrors that
 * command's enabled state. It looks the command up by id through ICommandService on every call.
 */
package com.fenvavio.dsfdebug.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

public class RestartCommand extends AbstractHandler
{
    private static final String ORG_ECLIPSE_DEBUG_UI_COMMANDS_RESTART = "org.eclipse.debug.ui.commands.Restart";

    private Command getSystemRestartCommand()
	{
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		return commandService.getCommand(ORG_ECLIPSE_DEBUG_UI_COMMANDS_RESTART);
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		Command command = getSystemRestartCommand();
		if (command != null)
		{
			try
			{	// Call the restart command
				// The platform command runs its own enablement and handler checks; any exception
				// it throws is swallowed, and the handler then returns null.
				return command.executeWithChecks(event);
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	@Override
	public boolean isEnabled()
	{
		Command command = getSystemRestartCommand();
		if (command != null)
		{
			try
			{
				return command.isEnabled();
			}
			catch (Exception e)
			{
			}
		}
		// Reports disabled when the command id is unknown or when its enabled check throws.
		return false;
	}
}
