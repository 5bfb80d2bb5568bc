// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.service.AbstractDsfService: base of the DSF services of a session.
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * initialize() opens the services tracker of the session; register() publishes the service in the
 * OSGi service registry under the given class names, IDsfService and its own class name, with the
 * session id as a property, so that a DsfServicesTracker of the session finds it.
 */
public abstract class AbstractDsfService implements IDsfService {

	private final DsfSession fSession;
	private DsfServicesTracker fTracker;
	private ServiceRegistration<?> fRegistration;
	private Dictionary<String, Object> fProperties;

	public AbstractDsfService(DsfSession session) {
		fSession = session;
	}

	protected abstract BundleContext getBundleContext();

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	@Override
	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public Dictionary<String, ?> getProperties() {
		return fProperties;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		fTracker = new DsfServicesTracker(getBundleContext(), fSession.getId());
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		if (fTracker != null)
			fTracker.dispose();
		fTracker = null;
		rm.done();
	}

	@Override
	public boolean isRegistered() {
		return fRegistration != null;
	}

	protected DsfServicesTracker getServicesTracker() {
		return fTracker;
	}

	protected void register(String[] classes, Dictionary<String, ?> properties) {
		Set<String> names = new LinkedHashSet<>();
		names.add(IDsfService.class.getName());
		names.add(getClass().getName());
		for (String name : classes)
			names.add(name);
		Dictionary<String, Object> props = new Hashtable<>();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			props.put(key, properties.get(key));
		}
		props.put(PROP_SESSION_ID, fSession.getId());
		fProperties = props;
		fRegistration = getBundleContext().registerService(names.toArray(new String[names.size()]), this, props);
	}

	protected void unregister() {
		if (fRegistration != null)
			fRegistration.unregister();
		fRegistration = null;
	}
}
