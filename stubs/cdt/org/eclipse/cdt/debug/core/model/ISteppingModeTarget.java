// Stand-in for Eclipse CDT's org.eclipse.cdt.debug.core.model.ISteppingModeTarget: a debug target that can step by instruction instead of by source line.
package org.eclipse.cdt.debug.core.model;

public interface ISteppingModeTarget {

	boolean supportsInstructionStepping();

	void enableInstructionStepping(boolean enabled);

	boolean isInstructionSteppingEnabled();
}
