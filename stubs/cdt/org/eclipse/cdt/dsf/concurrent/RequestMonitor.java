// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.RequestMonitor: the callback of an asynchronous DSF request.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * done() runs handleCompleted() on the monitor's executor, once. The default handlers pass the
 * outcome on to the parent monitor: success completes it, an error or a cancel gives it the status
 * first.
 */
public class RequestMonitor {

	static final String PLUGIN_ID = "org.eclipse.cdt.dsf"; //$NON-NLS-1$

	private final Executor fExecutor;
	private final RequestMonitor fParentRequestMonitor;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fCanceled;
	private boolean fDone;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor;
		fParentRequestMonitor = parentRequestMonitor;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	/**
	 * Only sets the flag, unlike CDT's RequestMonitor, where cancel() also notifies the listeners
	 * registered with addCancelListener; this stub has no such listeners.
	 */
	public void cancel() {
		synchronized (this) {
			fCanceled = true;
		}
	}

	public boolean isCanceled() {
		synchronized (this) {
			if (fCanceled)
				return true;
		}
		return fParentRequestMonitor != null && fParentRequestMonitor.isCanceled();
	}

	public boolean isSuccess() {
		return !isCanceled() && getStatus().getSeverity() <= IStatus.INFO;
	}

	public void done() {
		synchronized (this) {
			if (fDone)
				throw new IllegalStateException("RequestMonitor: " + this + ", done() method called more than once"); //$NON-NLS-1$ //$NON-NLS-2$
			fDone = true;
		}
		try {
			fExecutor.execute(new DsfRunnable() {
				@Override
				public void run() {
					handleCompleted();
				}
			});
		} catch (RejectedExecutionException e) {
			handleRejectedExecutionException();
		}
	}

	protected void handleCompleted() {
		if (isSuccess())
			handleSuccess();
		else
			handleFailure();
	}

	protected void handleSuccess() {
		if (fParentRequestMonitor != null)
			fParentRequestMonitor.done();
	}

	protected void handleFailure() {
		if (isCanceled())
			handleCancel();
		else
			handleErrorOrWarning();
	}

	protected void handleErrorOrWarning() {
		if (getStatus().getSeverity() == IStatus.ERROR)
			handleError();
		else
			handleWarning();
	}

	protected void handleError() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		} else {
			ILog.of(RequestMonitor.class).log(getStatus());
		}
	}

	protected void handleWarning() {
		handleSuccess();
	}

	protected void handleCancel() {
		if (fParentRequestMonitor != null) {
			if ((getStatus().isOK() || getStatus().getSeverity() == IStatus.CANCEL) && !fParentRequestMonitor.isCanceled())
				fParentRequestMonitor.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "Sub-request canceled")); //$NON-NLS-1$
			else
				fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		}
	}

	/** The executor refused the completion (its session is gone): the parent fails instead. */
	protected void handleRejectedExecutionException() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "Executor shut down")); //$NON-NLS-1$
			fParentRequestMonitor.done();
		}
	}

	@Override
	public String toString() {
		return "RequestMonitor (" + super.toString() + "): " + getStatus(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
