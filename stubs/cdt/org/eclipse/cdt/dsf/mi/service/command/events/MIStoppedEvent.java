// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent: GDB's "*stopped" record, the target stopped.
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

public class MIStoppedEvent extends MIEvent<IExecutionDMContext> {

	public MIStoppedEvent(IExecutionDMContext dmc, int token, MIResult[] results) {
		super(dmc, token, results);
	}
}
