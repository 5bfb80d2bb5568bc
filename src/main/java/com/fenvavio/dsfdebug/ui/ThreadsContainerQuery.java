/*
 * Fetches, through a DSF query, the process containers being debugged in one session and returns
 * them as container contexts. execute looks up the session's command-control and process services,
 * then passes the command-control context to getProcessesBeingDebugged. A nested monitor converts
 * the result before completing the query's own monitor. Every failure path sets an error status
 * with code 10001 and calls done.
 */
package com.fenvavio.dsfdebug.ui;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
class ThreadsContainerQuery extends Query<IRunControl.IContainerDMContext[]> {
	private DsfSession session;
	
	public ThreadsContainerQuery(DsfSession session) {
		this.session = session;
	}
	
	@Override
	protected void execute(final DataRequestMonitor<IRunControl.IContainerDMContext[]> dataRequestMonitor) {
		if (session.isActive()) {
			DsfServicesTracker dsfServTracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(), session.getId());

			ICommandControlService controlService = dsfServTracker.getService(ICommandControlService.class);
			IMIProcesses service = dsfServTracker.getService(IMIProcesses.class);
			// Both services are needed, because the command-control service supplies the root
			// context that the process lookup starts from.
			if (null != controlService && null != service) {
				service.getProcessesBeingDebugged(
					controlService.getContext(),
					new DataRequestMonitor<IDMContext[]>(session.getExecutor(), dataRequestMonitor) {
						@Override
						protected void handleSuccess() {
							// Java arrays keep their runtime element type, so this check passes
							// only when the service built an IContainerDMContext array. Null data,
							// or an IDMContext array that merely holds containers, fails and
							// becomes an error.
							if(getData() instanceof IRunControl.IContainerDMContext[]) {
								dataRequestMonitor.setData((IRunControl.IContainerDMContext[]) getData());
							}
							else
								dataRequestMonitor.setStatus(ThreadsContainerQuery.getFailStatus(10001, Messages.DebugAllHelper_1));
							dataRequestMonitor.done();
						}
					});
			} else {
				dataRequestMonitor.setStatus(getFailStatus(10001, Messages.DebugAllHelper_2));
				dataRequestMonitor.done();
			}
			dsfServTracker.dispose();
		} else {
			dataRequestMonitor.setStatus(getFailStatus(10001, Messages.DebugAllHelper_0));
			dataRequestMonitor.done();
		}
	}

	private static Status getFailStatus(int code, String message) {
		return new Status(IStatus.ERROR, Activator.PLUGIN_ID, code, message, null); //$NON-NLS-1$
	}
}
