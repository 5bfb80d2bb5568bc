// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.concurrent.ViewerDataRequestMonitor: a data request monitor that answers a viewer update.
package org.eclipse.cdt.dsf.ui.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;

/**
 * On success handleSuccess() runs, which by default only completes the update (override it to fill
 * the update, then call done() on it); on failure the update gets the status and is completed. An
 * update cancelled meanwhile is just completed.
 */
@SuppressWarnings("restriction")
public class ViewerDataRequestMonitor<V> extends DataRequestMonitor<V> {

	private final IViewerUpdate fUpdate;

	public ViewerDataRequestMonitor(Executor executor, IViewerUpdate update) {
		super(executor, null);
		fUpdate = update;
	}

	@Override
	protected void handleCompleted() {
		if (fUpdate.isCanceled())
			fUpdate.done();
		else
			super.handleCompleted();
	}

	@Override
	protected void handleSuccess() {
		fUpdate.done();
	}

	@Override
	protected void handleFailure() {
		fUpdate.setStatus(getStatus());
		fUpdate.done();
	}
}
