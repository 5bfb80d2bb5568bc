package com.fenvavio.dsfdebug.ui;

import com.fenvavio.dsfdebug.Activator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * The running state of everything being debugged: the threads of every container of every active
 * DSF session. The queries run on each session's executor, and the caller waits for them, so it
 * must not be on one; a session that has ended or does not answer counts as nothing being debugged.
 */
public class DebugAllHelper {

	public enum RunningStates {
		ALL_RUNNING, ALL_SUSPENDED, SOME_RUNNING, NOTHING_BEING_DEBUGGED
	}

	private static final long TIMEOUT = 5;

	public static RunningStates getRunningState() {
		int running = 0;
		int suspended = 0;
		for (DsfSession session : DsfSession.getActiveSessions()) {
			for (IRunControl.IContainerDMContext container : getContainers(session)) {
				try {
					for (IRunControl.IExecutionDMContext thread : getThreads(session, container)) {
						if (session.getExecutor().submit(() -> isSuspended(session, thread)).get(TIMEOUT, TimeUnit.SECONDS))
							suspended++;
						else
							running++;
					}
				} catch (Exception e) {
					// the session has ended meanwhile
				}
			}
		}
		if (running == 0)
			return suspended == 0 ? RunningStates.NOTHING_BEING_DEBUGGED : RunningStates.ALL_SUSPENDED;
		return suspended == 0 ? RunningStates.ALL_RUNNING : RunningStates.SOME_RUNNING;
	}

	/** The containers the session is debugging; none when it has ended or fails to answer. */
	static IRunControl.IContainerDMContext[] getContainers(DsfSession session) {
		try {
			ThreadsContainerQuery query = new ThreadsContainerQuery(session);
			session.getExecutor().execute(query);
			return query.get(TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			return new IRunControl.IContainerDMContext[0];
		}
	}

	/**
	 * The threads of the container; the container itself stands for them when they cannot be listed
	 * (GDB lists none while an all-stop target runs).
	 */
	private static IRunControl.IExecutionDMContext[] getThreads(DsfSession session, IRunControl.IContainerDMContext container)
			throws InterruptedException, TimeoutException {
		ThreadsQuery query = new ThreadsQuery(session, container);
		session.getExecutor().execute(query);
		try {
			return query.get(TIMEOUT, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			return new IRunControl.IExecutionDMContext[] { container };
		}
	}

	/** The session's run control; called on its executor. */
	static IRunControl getRunControl(DsfSession session) {
		DsfServicesTracker tracker = new DsfServicesTracker(Activator.getDefault().getBundle().getBundleContext(), session.getId());
		IRunControl runControl = tracker.getService(IRunControl.class);
		tracker.dispose();
		return runControl;
	}

	private static boolean isSuspended(DsfSession session, IRunControl.IExecutionDMContext thread) {
		IRunControl runControl = getRunControl(session);
		return runControl == null || runControl.isSuspended(thread);
	}
}
