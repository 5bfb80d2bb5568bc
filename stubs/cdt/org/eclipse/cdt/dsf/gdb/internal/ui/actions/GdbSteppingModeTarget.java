// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.actions.GdbSteppingModeTarget: the instruction stepping mode of a GDB session.
package org.eclipse.cdt.dsf.gdb.internal.ui.actions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.core.model.ISteppingModeTarget;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.FrameworkUtil;

public class GdbSteppingModeTarget implements ISteppingModeTarget {

	private final DsfSession fSession;
	/**
	 * The stepping mode is held only in this in-memory field, starts off, and is lost with the
	 * object. CDT's stepping mode target keeps it in the target's preferences instead.
	 */
	private boolean fInstructionStepping;

	public GdbSteppingModeTarget(DsfSession session) {
		fSession = session;
	}

	/** GDB steps by instruction wherever it runs the program: asks, on the executor, whether the session has a run control. */
	@Override
	public boolean supportsInstructionStepping() {
		Query<Boolean> query = new Query<Boolean>() {
			@Override
			protected void execute(DataRequestMonitor<Boolean> rm) {
				DsfServicesTracker tracker = new DsfServicesTracker(FrameworkUtil.getBundle(GdbSteppingModeTarget.class).getBundleContext(), fSession.getId());
				rm.done(tracker.getService(IRunControl.class) != null);
				tracker.dispose();
			}
		};
		try {
			if (fSession.getExecutor().isInExecutorThread())
				query.run();
			else
				fSession.getExecutor().execute(query);
			return query.get();
		} catch (RejectedExecutionException | ExecutionException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public synchronized void enableInstructionStepping(boolean enabled) {
		fInstructionStepping = enabled;
	}

	@Override
	public synchronized boolean isInstructionSteppingEnabled() {
		return fInstructionStepping;
	}
}
