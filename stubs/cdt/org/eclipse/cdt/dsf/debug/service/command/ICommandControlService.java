// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.ICommandControlService: a command control that is a DSF service.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface ICommandControlService extends ICommandControl, IDsfService {

	/** The context of the command control, the root of the session's contexts. */
	public interface ICommandControlDMContext extends IDMContext {
		String getCommandControlId();
	}

	/** The command control has shut down: its debugger has ended. */
	public interface ICommandControlShutdownDMEvent extends IDMEvent<ICommandControlDMContext> {
	}

	String getId();

	ICommandControlDMContext getContext();

	boolean isActive();
}
