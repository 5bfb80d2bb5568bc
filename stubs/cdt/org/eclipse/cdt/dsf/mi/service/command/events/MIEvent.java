// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MIEvent: a session event made from a GDB/MI async record.
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public abstract class MIEvent<T extends IDMContext> extends AbstractDMEvent<T> {

	private final int fToken;
	private final MIResult[] fResults;

	public MIEvent(T dmc, int token, MIResult[] results) {
		super(dmc);
		fToken = token;
		fResults = results;
	}

	/** The token of the record, -1 for none. */
	public int getToken() {
		return fToken;
	}

	public MIResult[] getResults() {
		return fResults;
	}

	/** The value of a result of the record, or null. */
	protected MIValue getValue(String variable) {
		for (MIResult result : fResults)
			if (variable.equals(result.getVariable()))
				return result.getMIValue();
		return null;
	}

	/** The text of a constant result of the record, or "". */
	protected String getString(String variable) {
		MIValue value = getValue(variable);
		return value instanceof MIConst ? ((MIConst) value).getString() : ""; //$NON-NLS-1$
	}
}
