// Stand-in for Eclipse CDT's org.eclipse.cdt.debug.core.model.ICBreakpointType: the type of a C/C++ breakpoint, a marker attribute.
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;

public interface ICBreakpointType {

	/** The marker attribute that holds the type. */
	String TYPE = "org.eclipse.cdt.debug.core.breakpointType"; //$NON-NLS-1$

	int REGULAR = 0x0;
	int TEMPORARY = 0x1;
	int HARDWARE = 0x2;
	int SOFTWARE = 0x4;

	/** REGULAR when the marker has no type. */
	int getType() throws CoreException;
}
