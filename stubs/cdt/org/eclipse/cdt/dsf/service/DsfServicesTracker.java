// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.service.DsfServicesTracker: finds the services of one DSF session in the OSGi service registry.
package org.eclipse.cdt.dsf.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DsfServicesTracker {

	private final BundleContext fBundleContext;
	private final String fSessionId;
	private final Map<ServiceReference<?>, Object> fServices = new LinkedHashMap<>();

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		fBundleContext = bundleContext;
		fSessionId = sessionId;
	}

	public String getSessionId() {
		return fSessionId;
	}

	public <V> V getService(Class<V> serviceClass) {
		return getService(serviceClass, null);
	}

	/** The service of the session registered under the class name and matching the filter, or null. */
	public synchronized <V> V getService(Class<V> serviceClass, String filter) {
		String sessionFilter = "(" + IDsfService.PROP_SESSION_ID + "=" + fSessionId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (filter != null)
			sessionFilter = "(&" + sessionFilter + filter + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		ServiceReference<?>[] refs;
		try {
			refs = fBundleContext.getServiceReferences(serviceClass.getName(), sessionFilter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		if (refs == null || refs.length == 0)
			return null;
		// the highest ranked, then the first registered
		ServiceReference<?> ref = Arrays.stream(refs).max(ServiceReference::compareTo).get();
		Object service = fServices.get(ref);
		if (service == null) {
			service = fBundleContext.getService(ref);
			if (service == null)
				return null;
			fServices.put(ref, service);
		}
		return serviceClass.cast(service);
	}

	public synchronized void dispose() {
		for (ServiceReference<?> ref : fServices.keySet())
			fBundleContext.ungetService(ref);
		fServices.clear();
	}
}
