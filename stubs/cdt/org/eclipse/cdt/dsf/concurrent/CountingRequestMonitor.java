// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor: completes after a set number of sub-requests.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Each sub-request calls done(); the monitor completes when the count given to setDoneCount() is
 * reached, which may be set before or after the sub-requests finish. Errors of the sub-requests are
 * merged.
 */
public class CountingRequestMonitor extends RequestMonitor {

	private final MultiStatus fStatuses = new MultiStatus(PLUGIN_ID, 0, "Collective status for set of sub-operations.", null); //$NON-NLS-1$
	private int fDoneCount;
	private boolean fCountSet;

	public CountingRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setDoneCount(int count) {
		boolean complete;
		synchronized (this) {
			fCountSet = true;
			fDoneCount += count;
			complete = fDoneCount == 0;
		}
		if (complete)
			super.done();
	}

	@Override
	public void done() {
		boolean complete;
		synchronized (this) {
			fDoneCount--;
			complete = fCountSet && fDoneCount == 0;
		}
		if (complete)
			super.done();
	}

	@Override
	public synchronized void setStatus(IStatus status) {
		if (!status.isOK())
			fStatuses.add(status);
	}

	@Override
	public synchronized IStatus getStatus() {
		IStatus[] children = fStatuses.getChildren();
		return children.length == 1 ? children[0] : fStatuses;
	}
}
