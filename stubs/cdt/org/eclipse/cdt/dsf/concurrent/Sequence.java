// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.Sequence: runs a list of asynchronous steps in order on a DSF executor.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Run on the executor, it executes getSteps() one after the other, each when the previous one has
 * completed its monitor. When a step fails, or the sequence is canceled between steps, the steps
 * already completed are rolled back in reverse order and the request monitor gets the status.
 */
public abstract class Sequence extends DsfRunnable implements Future<Object> {

	/** One step of a sequence. */
	public abstract static class Step {
		public void execute(RequestMonitor rm) {
			rm.done();
		}

		public void rollBack(RequestMonitor rm) {
			rm.done();
		}

		public int getTicks() {
			return 1;
		}

		public String getTaskName() {
			return ""; //$NON-NLS-1$
		}
	}

	private final DsfExecutor fExecutor;
	private final RequestMonitor fRequestMonitor;
	private final IProgressMonitor fProgressMonitor;
	private final String fTaskName;
	private final String fRollbackTaskName;
	private final CountDownLatch fLatch = new CountDownLatch(1);
	private volatile boolean fCancelRequested;
	private IStatus fResult;
	private Step[] fSteps;

	public Sequence(DsfExecutor executor) {
		this(executor, null, null, null, null);
	}

	public Sequence(DsfExecutor executor, RequestMonitor rm) {
		this(executor, null, null, null, rm);
	}

	public Sequence(DsfExecutor executor, RequestMonitorWithProgress rm, String taskName, String rollbackTaskName) {
		this(executor, rm.getProgressMonitor(), taskName, rollbackTaskName, rm);
	}

	public Sequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName, RequestMonitor rm) {
		fExecutor = executor;
		fProgressMonitor = pm != null ? pm : new NullProgressMonitor();
		fTaskName = taskName != null ? taskName : ""; //$NON-NLS-1$
		fRollbackTaskName = rollbackTaskName;
		fRequestMonitor = rm;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgressMonitor;
	}

	public abstract Step[] getSteps();

	@Override
	public void run() {
		try {
			fSteps = getSteps();
		} catch (RuntimeException e) {
			finish(new Status(IStatus.ERROR, RequestMonitor.PLUGIN_ID, "Invalid sequence " + this + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		int ticks = 0;
		for (Step step : fSteps)
			ticks += step.getTicks();
		fProgressMonitor.beginTask(fTaskName, ticks);
		executeStep(0);
	}

	private boolean isCancelRequested() {
		return fCancelRequested || fProgressMonitor.isCanceled() || (fRequestMonitor != null && fRequestMonitor.isCanceled());
	}

	private void executeStep(final int index) {
		if (isCancelRequested()) {
			abort(index - 1, Status.CANCEL_STATUS);
			return;
		}
		if (index == fSteps.length) {
			finish(Status.OK_STATUS);
			return;
		}
		final Step step = fSteps[index];
		if (!step.getTaskName().isEmpty())
			fProgressMonitor.subTask(step.getTaskName());
		try {
			step.execute(new RequestMonitor(fExecutor, null) {
				@Override
				protected void handleCompleted() {
					if (isSuccess()) {
						fProgressMonitor.worked(step.getTicks());
						executeStep(index + 1);
					} else {
						abort(index - 1, getStatus().isOK() ? Status.CANCEL_STATUS : getStatus());
					}
				}
			});
		} catch (RuntimeException e) {
			abort(index - 1, new Status(IStatus.ERROR, RequestMonitor.PLUGIN_ID, "Step " + index + " of " + this + " failed: " + e, e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private void abort(int lastCompleted, IStatus status) {
		if (fRollbackTaskName != null)
			fProgressMonitor.subTask(fRollbackTaskName);
		rollBackStep(lastCompleted, status);
	}

	private void rollBackStep(final int index, final IStatus status) {
		if (index < 0) {
			finish(status);
			return;
		}
		try {
			fSteps[index].rollBack(new RequestMonitor(fExecutor, null) {
				@Override
				protected void handleCompleted() {
					rollBackStep(index - 1, status);
				}
			});
		} catch (RuntimeException e) {
			rollBackStep(index - 1, status);
		}
	}

	private void finish(IStatus status) {
		fProgressMonitor.done();
		synchronized (this) {
			fResult = status;
		}
		if (fRequestMonitor != null) {
			if (status.getSeverity() == IStatus.CANCEL)
				fRequestMonitor.cancel();
			if (!status.isOK())
				fRequestMonitor.setStatus(status);
			fRequestMonitor.done();
		}
		fLatch.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone())
			return false;
		fCancelRequested = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fCancelRequested;
	}

	@Override
	public boolean isDone() {
		return fLatch.getCount() == 0;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		fLatch.await();
		return result();
	}

	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fLatch.await(timeout, unit))
			throw new TimeoutException();
		return result();
	}

	private synchronized Object result() throws ExecutionException {
		if (fResult.getSeverity() == IStatus.CANCEL)
			throw new CancellationException();
		if (!fResult.isOK())
			throw new ExecutionException(new CoreException(fResult));
		return null;
	}
}
