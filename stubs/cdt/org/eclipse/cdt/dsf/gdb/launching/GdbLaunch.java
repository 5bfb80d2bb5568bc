// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.GdbLaunch: the launch of a DSF-GDB session, with its executor and session.
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/** The constructor makes the executor and starts the session (subclasses read both by reflection in their field initializers). */
public class GdbLaunch extends Launch {

	private static final String GDB_DEBUG_MODEL_ID = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	private DefaultDsfExecutor fExecutor;
	private DsfSession fSession;
	private IDsfDebugServicesFactory fServiceFactory;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		fExecutor = new DefaultDsfExecutor(GDB_DEBUG_MODEL_ID);
		fSession = DsfSession.startSession(fExecutor, GDB_DEBUG_MODEL_ID);
	}

	public DsfExecutor getDsfExecutor() {
		return fExecutor;
	}

	public DsfSession getSession() {
		return fSession;
	}

	public IDsfDebugServicesFactory getServiceFactory() {
		return fServiceFactory;
	}

	public void setServiceFactory(IDsfDebugServicesFactory factory) {
		fServiceFactory = factory;
	}

	/** Makes this launch the session's ILaunch adapter, so the session's contexts adapt to it. */
	public void initialize() {
		fSession.registerModelAdapter(ILaunch.class, this);
	}

	/** Starts the session's services (to be completed with the launch side). */
	public void initializeControl() throws CoreException {
	}

	/** Ends the session. */
	@ConfinedToDsfExecutor("getSession().getExecutor()")
	public void shutdownSession(RequestMonitor rm) {
		if (fSession.isActive())
			DsfSession.endSession(fSession);
		rm.done();
	}
}
