// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter: the view model adapter of a GDB session.
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch.LaunchVMProvider;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.internal.ui.elements.adapters.DefaultBreakpointsViewInput;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.ui.IDebugUIConstants;

/**
 * Here only the Debug view has a view model: launch, its processes and containers, their threads. The
 * Breakpoints view shows the breakpoint manager's breakpoints, as it does for other debug models.
 */
@SuppressWarnings("restriction")
public class GdbViewModelAdapter extends AbstractVMAdapter {

	private final DsfSession fSession;
	private final SteppingController fSteppingController;

	public GdbViewModelAdapter(DsfSession session, SteppingController steppingController) {
		fSession = session;
		fSteppingController = steppingController;
	}

	public DsfSession getSession() {
		return fSession;
	}

	public SteppingController getSteppingController() {
		return fSteppingController;
	}

	@Override
	protected IVMProvider createViewModelProvider(IPresentationContext context) {
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()))
			return new LaunchVMProvider(this, context, fSession);
		return null;
	}

	@Override
	public void update(IViewerInputUpdate update) {
		if (IDebugUIConstants.ID_BREAKPOINT_VIEW.equals(update.getPresentationContext().getId())) {
			update.setInputElement(new DefaultBreakpointsViewInput(update.getPresentationContext()));
			update.done();
		} else {
			super.update(update);
		}
	}
}
