// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MIEvent: a session event made from a GDB/MI async record.
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

public abstract class MIEvent<T extends IDMContext> extends AbstractDMEvent<T> {

	private final int fToken;

	public MIEvent(T dmc, int token, MIResult[] results) {
		super(dmc);
		fToken = token;
	}

	/** The token of the record, -1 for none. */
	public int getToken() {
		return fToken;
	}
}
