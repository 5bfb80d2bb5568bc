// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress: a request monitor with a progress monitor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;

public class RequestMonitorWithProgress extends RequestMonitor {

	private final IProgressMonitor fProgressMonitor;

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
		fProgressMonitor = progressMonitor;
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgressMonitor;
	}

	/** Canceling the progress monitor cancels the request. */
	@Override
	public boolean isCanceled() {
		return super.isCanceled() || (fProgressMonitor != null && fProgressMonitor.isCanceled());
	}
}
