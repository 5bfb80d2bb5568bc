/*
 * Stepping-mode target that asks the base class only once per instance whether instruction
 * stepping is supported, then returns the stored answer on every later call.
 */
package com.fenvavio.dsfdebug.dsf.override;

import org.eclipse.cdt.dsf.gdb.internal.ui.actions.GdbSteppingModeTarget;
import org.eclipse.cdt.dsf.service.DsfSession;

public class CRTGdbSteppingModeTarget extends GdbSteppingModeTarget {

	boolean cached = false;
	boolean supported;
	
	public CRTGdbSteppingModeTarget(DsfSession session) {
		super(session);
	}

	/**
	 * Ask the base implementation once and cache its answer
	 */
	@Override
	public boolean supportsInstructionStepping() {
		if (!cached) {
			supported = super.supportsInstructionStepping();
			cached = true;
		}
        return supported;
	}
	
}
