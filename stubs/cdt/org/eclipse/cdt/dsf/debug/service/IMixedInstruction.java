// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IMixedInstruction: a source line with its instructions.
package org.eclipse.cdt.dsf.debug.service;

public interface IMixedInstruction {

	String getFileName();

	int getLineNumber();

	IInstruction[] getInstructions();
}
