// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IDisassembly: the disassembly service.
package org.eclipse.cdt.dsf.debug.service;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IDisassembly extends IDsfService {

	public interface IDisassemblyDMContext extends IDMContext {
	}

	/** The instructions from startAddress up to (not including) endAddress. */
	void getInstructions(IDisassemblyDMContext context, BigInteger startAddress, BigInteger endAddress, DataRequestMonitor<IInstruction[]> drm);

	/** The instructions of the given number of lines of a source file (-1: to the end of the function). */
	void getInstructions(IDisassemblyDMContext context, String filename, int linenum, int lines, DataRequestMonitor<IInstruction[]> drm);

	void getMixedInstructions(IDisassemblyDMContext context, BigInteger startAddress, BigInteger endAddress, DataRequestMonitor<IMixedInstruction[]> drm);

	void getMixedInstructions(IDisassemblyDMContext context, String filename, int linenum, int lines, DataRequestMonitor<IMixedInstruction[]> drm);
}
