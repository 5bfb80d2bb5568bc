// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.Query: a runnable for a DSF executor whose asynchronous result is waited for as a Future.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class Query<V> extends DsfRunnable implements Future<V> {

	private final CountDownLatch fLatch = new CountDownLatch(1);
	private V fResult;
	private Throwable fException;
	private boolean fStarted;
	private boolean fCancelled;

	/** Starts the request; the query is done when the monitor is. */
	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		synchronized (this) {
			if (fStarted || fCancelled)
				return;
			fStarted = true;
		}
		try {
			execute(new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					if (isSuccess())
						complete(getData(), null);
					else if (isCanceled())
						Query.this.cancel(false);
					else
						complete(null, new CoreException(getStatus()));
				}
			});
		} catch (RuntimeException e) {
			complete(null, new CoreException(new Status(IStatus.ERROR, RequestMonitor.PLUGIN_ID, "Query failed", e))); //$NON-NLS-1$
		}
	}

	private synchronized void complete(V result, Throwable exception) {
		if (fLatch.getCount() == 0)
			return;
		fResult = result;
		fException = exception;
		fLatch.countDown();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fLatch.await();
		return result();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fLatch.await(timeout, unit))
			throw new TimeoutException();
		return result();
	}

	private synchronized V result() throws ExecutionException {
		if (fCancelled)
			throw new CancellationException();
		if (fException != null)
			throw new ExecutionException(fException);
		return fResult;
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		if (fLatch.getCount() == 0)
			return false;
		fCancelled = true;
		fLatch.countDown();
		return true;
	}

	@Override
	public synchronized boolean isCancelled() {
		return fCancelled;
	}

	@Override
	public boolean isDone() {
		return fLatch.getCount() == 0;
	}
}
