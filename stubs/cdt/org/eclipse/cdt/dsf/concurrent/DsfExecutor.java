// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.DsfExecutor: the single-threaded executor of a DSF session.
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

public interface DsfExecutor extends ScheduledExecutorService {

	/** True when called on the executor's own thread. */
	boolean isInExecutorThread();
}
