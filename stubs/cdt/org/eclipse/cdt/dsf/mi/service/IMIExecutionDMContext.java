// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext: the context of a GDB thread.
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

public interface IMIExecutionDMContext extends IExecutionDMContext {

	/** GDB's thread id (the --thread option of MI commands). */
	int getThreadId();
}
