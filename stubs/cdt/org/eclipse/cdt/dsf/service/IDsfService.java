// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.service.IDsfService: a service of a DSF session, registered in the OSGi service registry.
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

public interface IDsfService {

	/** The service property that holds the id of the service's session. */
	static final String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IService.session_id"; //$NON-NLS-1$

	DsfExecutor getExecutor();

	DsfSession getSession();

	Dictionary<String, ?> getProperties();

	void initialize(RequestMonitor requestMonitor);

	void shutdown(RequestMonitor requestMonitor);

	boolean isRegistered();
}
