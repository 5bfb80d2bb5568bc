/*
 * Extends the GDB session's adapter creation. A request for a viewer input provider gets the CRT
 * view model adapter, built from the session and the inherited stepping controller. A request for
 * a stepping mode target gets the CRT stepping mode target. Every other adapter type falls back to
 * the inherited creation.
 */
package com.fenvavio.dsfdebug.dsf.override;

import org.eclipse.cdt.debug.core.model.ISteppingModeTarget;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdapters;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * The adapters of a GDB session, with the CRT view model (peripherals) and stepping mode target.
 */
@SuppressWarnings("restriction")
public class NxpGdbSessionAdapter extends GdbSessionAdapters {

	public NxpGdbSessionAdapter(ILaunch launch, DsfSession session, Class<?>[] launchAdapterTypes) {
		super(launch, session, launchAdapterTypes);
	}

	@Override
	protected Object createModelAdapter(Class<?> adapterType, ILaunch launch, DsfSession session) {
		if (IViewerInputProvider.class.equals(adapterType))
			return new CRTGdbViewModelAdapter(session, getSteppingController());
		if (ISteppingModeTarget.class.equals(adapterType))
			return new CRTGdbSteppingModeTarget(session);
		return super.createModelAdapter(adapterType, launch, session);
	}
}
