// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.memory.GdbMemoryBlockRetrieval: the memory block retrieval of a GDB session.
package org.eclipse.cdt.dsf.gdb.internal.memory;

import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GdbMemoryBlockRetrieval extends DsfMemoryBlockRetrieval {

	public GdbMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session) throws DebugException {
		super(modelId, config, session);
	}
}
