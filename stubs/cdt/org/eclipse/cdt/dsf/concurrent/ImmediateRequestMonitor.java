// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor: a request monitor completed on the caller's thread.
package org.eclipse.cdt.dsf.concurrent;

public class ImmediateRequestMonitor extends RequestMonitor {

	public ImmediateRequestMonitor() {
		this(null);
	}

	public ImmediateRequestMonitor(RequestMonitor parentRequestMonitor) {
		super(ImmediateExecutor.getInstance(), parentRequestMonitor);
	}
}
