// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.ICachingService: a service whose cached data can be dropped.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface ICachingService {

	/** Drops what is cached for the context and its children (all, when it is null). */
	void flushCache(IDMContext context);
}
