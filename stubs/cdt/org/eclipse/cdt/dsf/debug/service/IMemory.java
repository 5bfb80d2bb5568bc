// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IMemory: the memory service (here only its context).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMemory extends IDsfService {

	public interface IMemoryDMContext extends IDMContext {
	}
}
