package com.fenvavio.dsfdebug.dsf.hwbkpt;

import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.dsf.debug.internal.ui.DisassemblyToggleBreakpointsTarget;

/**
 * Disassembly hardware breakpoint toggle target.
 */
public class DisassemblyToggleHBreakpointsTarget extends DisassemblyToggleBreakpointsTarget {

	/**
	 * Every toggle made through this target uses this type; everything else is inherited.
	 */
	@Override
	protected int getBreakpointType() {
		// We want to create hardware breakpoints instead of software breakpoints.
		return ICBreakpointType.HARDWARE;
	}
}
