// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent: GDB's "*stopped" record, the target stopped.
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIFrame;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;

public class MIStoppedEvent extends MIEvent<IExecutionDMContext> {

	private final MIFrame fFrame;

	public MIStoppedEvent(IExecutionDMContext dmc, int token, MIResult[] results) {
		super(dmc, token, results);
		MIValue frame = getValue("frame"); //$NON-NLS-1$
		fFrame = frame instanceof MITuple ? new MIFrame((MITuple) frame) : null;
	}

	/** Where the target stopped, or null when GDB gave no frame. */
	public MIFrame getFrame() {
		return fFrame;
	}
}
