// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.DataRequestMonitor: a request monitor that carries a result.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {

	private V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public synchronized void setData(V data) {
		fData = data;
	}

	public synchronized V getData() {
		return fData;
	}

	/** Sets the data and completes the monitor. */
	public void done(V data) {
		setData(data);
		done();
	}

	@Override
	public String toString() {
		return super.toString() + ", data: " + getData(); //$NON-NLS-1$
	}
}
