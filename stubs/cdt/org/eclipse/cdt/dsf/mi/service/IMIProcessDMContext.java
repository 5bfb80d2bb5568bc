// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMIProcessDMContext: the context of a process known to GDB.
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;

public interface IMIProcessDMContext extends IProcessDMContext {

	/** The process id GDB gives. */
	String getProcId();
}
