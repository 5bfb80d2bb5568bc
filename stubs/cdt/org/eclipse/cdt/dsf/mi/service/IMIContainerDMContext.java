// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext: the context of a GDB thread group (inferior).
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;

public interface IMIContainerDMContext extends IContainerDMContext {

	/** GDB's thread group id (the --thread-group option of MI commands). */
	String getGroupId();
}
