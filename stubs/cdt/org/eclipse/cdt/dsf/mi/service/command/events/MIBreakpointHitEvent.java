// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MIBreakpointHitEvent: "*stopped,reason="breakpoint-hit"".
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

public class MIBreakpointHitEvent extends MIStoppedEvent {

	/**
	 * Unlike CDT's class, parses no breakpoint number.
	 */
	public MIBreakpointHitEvent(IExecutionDMContext dmc, int token, MIResult[] results) {
		super(dmc, token, results);
	}
}
