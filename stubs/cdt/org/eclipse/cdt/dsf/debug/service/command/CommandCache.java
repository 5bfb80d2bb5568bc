// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.command.CommandCache: keeps the results of commands so that equal commands are sent once.
package org.eclipse.cdt.dsf.debug.service.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Used on the session executor. A command's result is kept until reset; an equal command asked for
 * while one is under way waits for it. Failures are not kept. Commands run only for contexts made
 * available (a context or one of its ancestors), the others fail.
 */
public class CommandCache {

	private final DsfSession fSession;
	private final ICommandControl fControl;
	private final Map<ICommand<?>, ICommandResult> fCachedResults = new HashMap<>();
	private final Map<ICommand<?>, List<DataRequestMonitor<?>>> fPendingCommands = new HashMap<>();
	private final Set<IDMContext> fAvailableContexts = new HashSet<>();

	public CommandCache(DsfSession session, ICommandControl control) {
		fSession = session;
		fControl = control;
	}

	@SuppressWarnings("unchecked")
	public <V extends ICommandResult> void execute(final ICommand<V> command, DataRequestMonitor<V> rm) {
		if (fCachedResults.containsKey(command)) {
			rm.setData((V) fCachedResults.get(command));
			rm.done();
			return;
		}
		if (!isTargetAvailable(command.getContext())) {
			rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", "Target not available to perform command " + command)); //$NON-NLS-1$ //$NON-NLS-2$
			rm.done();
			return;
		}
		List<DataRequestMonitor<?>> waiting = fPendingCommands.get(command);
		if (waiting != null) {
			waiting.add(rm);
			return;
		}
		final List<DataRequestMonitor<?>> monitors = new ArrayList<>();
		monitors.add(rm);
		fPendingCommands.put(command, monitors);
		fControl.queueCommand(command, new DataRequestMonitor<V>(fSession.getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				fPendingCommands.remove(command);
				if (isSuccess())
					fCachedResults.put(command, getData());
				for (DataRequestMonitor<?> monitor : monitors) {
					if (isSuccess())
						((DataRequestMonitor<V>) monitor).setData(getData());
					else
						monitor.setStatus(getStatus());
					monitor.done();
				}
			}
		});
	}

	public void reset() {
		fCachedResults.clear();
	}

	/** Forgets the results of the commands of the context and of the contexts below it. */
	public void reset(IDMContext context) {
		fCachedResults.keySet().removeIf(command -> isSameOrBelow(command.getContext(), context));
	}

	public void setContextAvailable(IDMContext context, boolean isAvailable) {
		if (isAvailable)
			fAvailableContexts.add(context);
		else
			fAvailableContexts.remove(context);
	}

	public boolean isTargetAvailable(IDMContext context) {
		for (IDMContext available : fAvailableContexts)
			if (isSameOrBelow(context, available))
				return true;
		return false;
	}

	private static boolean isSameOrBelow(IDMContext context, IDMContext ancestor) {
		if (context == null)
			return false;
		if (context.equals(ancestor))
			return true;
		for (IDMContext parent : context.getParents())
			if (isSameOrBelow(parent, ancestor))
				return true;
		return false;
	}
}
