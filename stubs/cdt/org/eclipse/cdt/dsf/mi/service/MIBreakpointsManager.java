// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager: keeps GDB's breakpoints in step with the platform's C/C++ line breakpoints.
package org.eclipse.cdt.dsf.mi.service;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.osgi.framework.BundleContext;

/**
 * Once tracking starts, the enabled C line breakpoints are set in GDB ("-break-insert [-h]
 * file:line", -h for the HARDWARE type), and so is each one added later; a removed one is deleted
 * ("-break-delete number"). Changes of a breakpoint are not followed. A breakpoint GDB refuses is
 * logged. Tracking ends with the service.
 */
public class MIBreakpointsManager extends AbstractDsfService implements IBreakpointListener {

	private IMICommandControl fConnection;
	private IDMContext fContext;
	/** GDB's numbers of the breakpoints set. */
	private final Map<IBreakpoint, String> fNumbers = new HashMap<>();

	public MIBreakpointsManager(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(IMICommandControl.class);
				if (fConnection == null)
					rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No MI command control in session " + getSession().getId())); //$NON-NLS-1$
				else
					register(new String[] { MIBreakpointsManager.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		unregister();
		super.shutdown(rm);
	}

	/** Sets the breakpoints in GDB for the context (the program's container) and follows the breakpoint manager. */
	public void startTrackingBreakpoints(IDMContext context, RequestMonitor rm) {
		fContext = context;
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(breakpoints.length);
		for (IBreakpoint breakpoint : breakpoints)
			insert(breakpoint, crm);
	}

	private void insert(final IBreakpoint breakpoint, final RequestMonitor rm) {
		String location = null;
		boolean hardware = false;
		try {
			IPath file = breakpoint.getMarker().getResource().getLocation();
			if (breakpoint instanceof ICLineBreakpoint && breakpoint.isEnabled() && file != null) {
				location = file.toOSString() + ":" + ((ICLineBreakpoint) breakpoint).getLineNumber(); //$NON-NLS-1$
				hardware = (((ICLineBreakpoint) breakpoint).getType() & ICBreakpointType.HARDWARE) != 0;
			}
		} catch (CoreException e) {
			ILog.of(getClass()).log(e.getStatus());
		}
		if (location == null) {
			rm.done();
			return;
		}
		fConnection.queueCommand(fConnection.getCommandFactory().createMIBreakInsert(fContext, false, hardware, null, 0, location, 0),
				new DataRequestMonitor<MIInfo>(getExecutor(), null) {
					@Override
					protected void handleCompleted() {
						if (isSuccess())
							fNumbers.put(breakpoint, number(getData()));
						else
							ILog.of(MIBreakpointsManager.class).log(getStatus());
						rm.done();
					}
				});
	}

	/** The number in GDB's reply "bkpt={number=...}". */
	private static String number(MIInfo info) {
		for (MIResult result : info.getMIOutput().getMIResultRecord().getMIResults())
			if ("bkpt".equals(result.getVariable()) && result.getMIValue() instanceof MITuple) //$NON-NLS-1$
				for (MIResult field : ((MITuple) result.getMIValue()).getMIResults())
					if ("number".equals(field.getVariable()) && field.getMIValue() instanceof MIConst) //$NON-NLS-1$
						return ((MIConst) field.getMIValue()).getString();
		return null;
	}

	@Override
	public void breakpointAdded(final IBreakpoint breakpoint) {
		execute(() -> insert(breakpoint, new RequestMonitor(getExecutor(), null)));
	}

	@Override
	public void breakpointRemoved(final IBreakpoint breakpoint, IMarkerDelta delta) {
		execute(() -> {
			String number = fNumbers.remove(breakpoint);
			if (number != null)
				fConnection.queueCommand(fConnection.getCommandFactory().createMIBreakDelete(fContext, new String[] { number }),
						new DataRequestMonitor<MIInfo>(getExecutor(), null));
		});
	}

	@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	/** On the session's executor, unless the session has ended. */
	private void execute(Runnable runnable) {
		try {
			getExecutor().execute(runnable);
		} catch (RejectedExecutionException e) {
			// the session is over
		}
	}
}
