// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IStack: the stack service (here only the frame context).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IStack extends IDsfService {

	public interface IFrameDMContext extends IDMContext {
		/** 0 for the innermost frame. */
		int getLevel();
	}
}
