// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.CommandControlDMContext: the context of a command control.
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

public class CommandControlDMContext extends AbstractDMContext implements ICommandControlService.ICommandControlDMContext {

	private final String fCommandControlId;

	public CommandControlDMContext(String sessionId, String commandControlId) {
		super(sessionId, new IDMContext[0]);
		fCommandControlId = commandControlId;
	}

	@Override
	public String getCommandControlId() {
		return fCommandControlId;
	}

	@Override
	public boolean equals(Object obj) {
		return baseEquals(obj) && fCommandControlId.equals(((CommandControlDMContext) obj).fCommandControlId);
	}

	@Override
	public int hashCode() {
		return baseHashCode() + fCommandControlId.hashCode();
	}

	@Override
	public String toString() {
		return baseToString() + "control[" + fCommandControlId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
