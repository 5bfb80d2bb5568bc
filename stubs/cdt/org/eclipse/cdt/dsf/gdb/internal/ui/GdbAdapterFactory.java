// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.GdbAdapterFactory: gives a GDB launch the adapters of its session.
package org.eclipse.cdt.dsf.gdb.internal.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;

/**
 * The adapters of a launch whose session is active are made on first request, one set per launch
 * for all factories, and disposed when the launch is removed; once the session has ended the
 * launch gets none (the platform's adapters serve it).
 */
@SuppressWarnings("restriction")
public class GdbAdapterFactory implements IAdapterFactory, ILaunchesListener2 {

	private static final Map<ILaunch, GdbSessionAdapters> fgLaunchAdapterSets = new HashMap<>();

	public GdbAdapterFactory() {
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (!(adaptableObject instanceof GdbLaunch))
			return null;
		GdbLaunch launch = (GdbLaunch) adaptableObject;
		DsfSession session = launch.getSession();
		if (session == null || !session.isActive())
			return null;
		GdbSessionAdapters adapters;
		synchronized (fgLaunchAdapterSets) {
			adapters = fgLaunchAdapterSets.get(launch);
			if (adapters == null) {
				adapters = createGdbSessionAdapters(launch, session);
				fgLaunchAdapterSets.put(launch, adapters);
			}
		}
		return adapters.getLaunchAdapter(adapterType);
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IElementContentProvider.class, IModelProxyFactory.class };
	}

	protected GdbSessionAdapters createGdbSessionAdapters(ILaunch launch, DsfSession session) {
		return new GdbSessionAdapters(launch, session, getAdapterList());
	}

	@Override
	public void launchesRemoved(ILaunch[] launches) {
		for (ILaunch launch : launches) {
			GdbSessionAdapters adapters;
			synchronized (fgLaunchAdapterSets) {
				adapters = fgLaunchAdapterSets.remove(launch);
			}
			if (adapters != null)
				adapters.dispose();
		}
	}

	@Override
	public void launchesAdded(ILaunch[] launches) {
	}

	@Override
	public void launchesChanged(ILaunch[] launches) {
	}

	@Override
	public void launchesTerminated(ILaunch[] launches) {
	}
}
