// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.ImmediateExecutor: runs each runnable at once on the caller's thread.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor fInstance = new ImmediateExecutor();

	public static Executor getInstance() {
		return fInstance;
	}

	private ImmediateExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
