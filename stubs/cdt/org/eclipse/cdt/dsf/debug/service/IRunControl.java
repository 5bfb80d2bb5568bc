// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IRunControl: the run control service (here only its contexts).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IRunControl extends IDsfService {

	/** Something that runs: a thread or a container of threads. */
	public interface IExecutionDMContext extends IDMContext {
	}

	/** A process or other container of threads. */
	public interface IContainerDMContext extends IExecutionDMContext {
	}
}
