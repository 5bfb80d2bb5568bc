// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent: GDB's "*running" record, the target runs.
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

public class MIRunningEvent extends MIEvent<IExecutionDMContext> {

	public MIRunningEvent(IExecutionDMContext dmc, int token, MIResult[] results) {
		super(dmc, token, results);
	}
}
