/*
 * Runs a DSF query for the execution contexts inside one container of a session. It hands the
 * query's own monitor straight to the run-control service, so that service's data and failures
 * become the query result. An inactive session or a missing run-control service ends in an error
 * status with code 10001.
 */
package com.fenvavio.dsfdebug.ui;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ThreadsQuery extends Query<IRunControl.IExecutionDMContext[]> {
	private DsfSession session;
	private IRunControl.IContainerDMContext container;
	
	public ThreadsQuery(DsfSession session, IRunControl.IContainerDMContext container) {
		this.session = session;
		this.container = container;
	}
	
	@Override
	protected void execute(final DataRequestMonitor<IRunControl.IExecutionDMContext[]> rm) {
		// Checked first so that a query on an ended session fails at once with an error instead of
		// looking up services.
		if (session.isActive()) {
			DsfServicesTracker tracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(), session.getId());
			IRunControl runControl = tracker.getService(IRunControl.class);
			if (null != runControl)
				runControl.getExecutionContexts(container, rm);
			else {
				rm.setStatus(getFailStatus(10001, Messages.DebugAllHelper_4));
				rm.done();
			}
			tracker.dispose();
		} else {
			rm.setStatus(getFailStatus(10001, Messages.DebugAllHelper_3));
			rm.done();
		}
	}

	private static Status getFailStatus(int code, String message) {
		return new Status(IStatus.ERROR, Activator.PLUGIN_ID, code, message, null); //$NON-NLS-1$
	}
}
