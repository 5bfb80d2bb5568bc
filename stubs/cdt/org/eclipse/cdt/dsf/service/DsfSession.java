// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.service.DsfSession: a debug session with its executor, model adapters and service event listeners.
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.core.runtime.ILog;
import org.osgi.framework.Filter;

public class DsfSession {

	public static interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final Map<String, DsfSession> fgActiveSessions = new LinkedHashMap<>();
	private static final List<SessionEndedListener> fgEndedListeners = new CopyOnWriteArrayList<>();
	private static int fgSessionIdCounter;

	private final String fId;
	private final String fOwnerId;
	private final DsfExecutor fExecutor;
	private final Map<Class<?>, Object> fAdapters = new HashMap<>();
	private final Map<Object, Filter> fListeners = new LinkedHashMap<>();

	public static boolean isSessionActive(String sessionId) {
		return getSession(sessionId) != null;
	}

	public static DsfSession getSession(String sessionId) {
		synchronized (fgActiveSessions) {
			return fgActiveSessions.get(sessionId);
		}
	}

	public static DsfSession[] getActiveSessions() {
		synchronized (fgActiveSessions) {
			return fgActiveSessions.values().toArray(new DsfSession[fgActiveSessions.size()]);
		}
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.remove(listener);
	}

	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session;
		synchronized (fgActiveSessions) {
			session = new DsfSession(executor, ownerId, Integer.toString(fgSessionIdCounter++));
			fgActiveSessions.put(session.getId(), session);
		}
		return session;
	}

	public static void endSession(DsfSession session) {
		synchronized (fgActiveSessions) {
			if (fgActiveSessions.remove(session.getId()) == null)
				throw new IllegalArgumentException("Session " + session.getId() + " is not active"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (SessionEndedListener listener : fgEndedListeners)
			listener.sessionEnded(session);
		synchronized (session) {
			session.fListeners.clear();
			session.fAdapters.clear();
		}
	}

	private DsfSession(DsfExecutor executor, String ownerId, String id) {
		fExecutor = executor;
		fOwnerId = ownerId;
		fId = id;
	}

	public String getId() {
		return fId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public boolean isActive() {
		return isSessionActive(fId);
	}

	public synchronized void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fAdapters.put(adapterType, adapter);
	}

	public synchronized void unregisterModelAdapter(Class<?> adapterType) {
		fAdapters.remove(adapterType);
	}

	public synchronized Object getModelAdapter(Class<?> adapterType) {
		return fAdapters.get(adapterType);
	}

	/** The listener gets the events whose service properties match the filter (all, when it is null). */
	public synchronized void addServiceEventListener(Object listener, Filter filter) {
		fListeners.put(listener, filter);
	}

	public synchronized void removeServiceEventListener(Object listener) {
		fListeners.remove(listener);
	}

	/**
	 * On the executor, calls every @DsfServiceEventHandler method of every listener whose parameter
	 * type accepts the event.
	 */
	public void dispatchEvent(final Object event, final Dictionary<String, ?> serviceProperties) {
		fExecutor.execute(new DsfRunnable() {
			@Override
			public void run() {
				List<Map.Entry<Object, Filter>> listeners;
				synchronized (DsfSession.this) {
					listeners = new ArrayList<>(fListeners.entrySet());
				}
				for (Map.Entry<Object, Filter> entry : listeners) {
					Filter filter = entry.getValue();
					if (filter != null && (serviceProperties == null || !filter.match(serviceProperties)))
						continue;
					for (Method m : entry.getKey().getClass().getMethods()) {
						if (!m.isAnnotationPresent(DsfServiceEventHandler.class) || m.getParameterCount() != 1
								|| !m.getParameterTypes()[0].isInstance(event))
							continue;
						try {
							m.trySetAccessible();
							m.invoke(entry.getKey(), event);
						} catch (IllegalAccessException | InvocationTargetException e) {
							ILog.of(DsfSession.class).error("Event handler " + m + " failed for " + event, //$NON-NLS-1$ //$NON-NLS-2$
									e instanceof InvocationTargetException ? e.getCause() : e);
						}
					}
				}
			}
		});
	}

	@Override
	public String toString() {
		return "DsfSession " + fId + " (" + fOwnerId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
