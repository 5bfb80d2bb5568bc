// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MISignalEvent: "*stopped,reason="signal-received"".
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

public class MISignalEvent extends MIStoppedEvent {

	/**
	 * Unlike CDT, reads no signal name.
	 */
	public MISignalEvent(IExecutionDMContext dmc, int token, MIResult[] results) {
		super(dmc, token, results);
	}
}
