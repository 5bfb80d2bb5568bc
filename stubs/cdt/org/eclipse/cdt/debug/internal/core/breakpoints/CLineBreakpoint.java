// Stand-in for Eclipse CDT's org.eclipse.cdt.debug.internal.core.breakpoints.CLineBreakpoint: a C/C++ line breakpoint, held by a marker of the type declared in plugin.xml.
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.LineBreakpoint;

public class CLineBreakpoint extends LineBreakpoint implements ICLineBreakpoint {

	public static final String C_LINE_BREAKPOINT_MARKER = "org.eclipse.cdt.debug.core.cLineBreakpointMarker"; //$NON-NLS-1$

	/** For the breakpoint manager, which gives a restored breakpoint its marker. */
	public CLineBreakpoint() {
	}

	/** A marker on the resource with the attributes; the breakpoint manager gets it when add is true. */
	public CLineBreakpoint(IResource resource, Map<String, Object> attributes, boolean add) throws CoreException {
		Map<String, Object> all = new HashMap<>(attributes);
		all.put(IBreakpoint.ID, getModelIdentifier());
		setMarker(resource.createMarker(C_LINE_BREAKPOINT_MARKER, all));
		if (add)
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
	}

	@Override
	public String getModelIdentifier() {
		return "org.eclipse.cdt.debug.core"; //$NON-NLS-1$
	}

	@Override
	public int getType() throws CoreException {
		return ensureMarker().getAttribute(TYPE, REGULAR);
	}
}
