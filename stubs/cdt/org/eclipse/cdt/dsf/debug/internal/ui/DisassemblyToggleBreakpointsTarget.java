// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.internal.ui.DisassemblyToggleBreakpointsTarget: the toggle target of disassembly parts.
package org.eclipse.cdt.dsf.debug.internal.ui;

import org.eclipse.cdt.debug.internal.ui.actions.ToggleBreakpointAdapter;

/**
 * No disassembly part here has lines with addresses: only the lines of a part that edits a
 * workspace file are toggled, as the text editor's target does, with the type getBreakpointType().
 */
public class DisassemblyToggleBreakpointsTarget extends ToggleBreakpointAdapter {
}
