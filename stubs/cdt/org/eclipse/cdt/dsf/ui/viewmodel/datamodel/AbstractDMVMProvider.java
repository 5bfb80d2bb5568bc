// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider: a view model of a DSF session.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/** Runs on the session's executor and turns the session's service events into deltas. */
@SuppressWarnings("restriction")
public abstract class AbstractDMVMProvider extends AbstractVMProvider {

	private final DsfSession fSession;

	public AbstractDMVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext);
		fSession = session;
		// Registers at once on the calling thread, unlike CDT, which registers on the session's
		// executor.
		session.addServiceEventListener(this, null);
	}

	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	@DsfServiceEventHandler
	public void eventDispatched(IDMEvent<?> event) {
		handleEvent(event);
	}

	@Override
	public void dispose() {
		fSession.removeServiceEventListener(this);
		super.dispose();
	}
}
