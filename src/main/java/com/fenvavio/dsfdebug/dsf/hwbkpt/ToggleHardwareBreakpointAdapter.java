/*
 * Makes the inherited CDT editor breakpoint toggling create hardware breakpoints by giving it the
 * hardware breakpoint type.
 */
package com.fenvavio.dsfdebug.dsf.hwbkpt;

import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.debug.internal.ui.actions.ToggleBreakpointAdapter;

/**
 * Text editor hardware breakpoint toggle target.
 */
public class ToggleHardwareBreakpointAdapter extends ToggleBreakpointAdapter {

	@Override
	protected int getBreakpointType() {
		return ICBreakpointType.HARDWARE;
	}
}
