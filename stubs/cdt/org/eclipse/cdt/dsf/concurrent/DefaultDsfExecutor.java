// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor: a DsfExecutor with one thread.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ILog;

public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	private volatile Thread fThread;

	public DefaultDsfExecutor() {
		this("DSF Executor"); //$NON-NLS-1$
	}

	public DefaultDsfExecutor(String name) {
		super(1);
		setThreadFactory(r -> {
			fThread = new Thread(r, name);
			fThread.setDaemon(true);
			return fThread;
		});
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == fThread;
	}

	/** A runnable given to execute() has nobody to report to, so what it throws is logged. */
	@Override
	public void execute(Runnable command) {
		schedule(() -> {
			try {
				command.run();
			} catch (RuntimeException | Error e) {
				ILog.of(DefaultDsfExecutor.class).error("Uncaught exception in DSF executor thread", e); //$NON-NLS-1$
				throw e;
			}
		}, 0, TimeUnit.NANOSECONDS);
	}
}
