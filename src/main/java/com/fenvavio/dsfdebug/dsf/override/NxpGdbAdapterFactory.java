/*
 * Adapter factory that overrides the CDT GDB factory's session-adapter creation, returning an
 * NxpGdbSessionAdapter built from the launch, the session and the factory's adapter list.
 */
package com.fenvavio.dsfdebug.dsf.override;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbAdapterFactory;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdapters;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;

public class NxpGdbAdapterFactory extends GdbAdapterFactory {

	protected GdbSessionAdapters createGdbSessionAdapters(ILaunch launch,
			DsfSession session) {
	    return new NxpGdbSessionAdapter(launch, session, getAdapterList());
	}
}
