// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.command.GDBControl: the command control of a GDB session, talking MI with the backend's GDB.
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlShutdownDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.BundleContext;

/** initialize() needs the session's IMIBackend; it starts the command processing on its streams. */
public class GDBControl extends AbstractMIControl implements IGDBControl {

	private static class GDBControlShutdownDMEvent extends AbstractDMEvent<ICommandControlDMContext> implements ICommandControlShutdownDMEvent {
		GDBControlShutdownDMEvent(ICommandControlDMContext context) {
			super(context);
		}
	}

	private final ILaunchConfiguration fLaunchConfiguration;
	private final GDBControlDMContext fControlDmc;
	private IMIBackend fMIBackend;

	public GDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session, true, factory);
		fLaunchConfiguration = config;
		fControlDmc = new GDBControlDMContext(session.getId(), getId());
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public String getId() {
		return "gdb[" + getSession().getId() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public GDBControlDMContext getContext() {
		return fControlDmc;
	}

	@Override
	public void initialize(final RequestMonitor requestMonitor) {
		super.initialize(new ImmediateRequestMonitor(requestMonitor) {
			@Override
			protected void handleSuccess() {
				doInitialize(requestMonitor);
			}
		});
	}

	private void doInitialize(RequestMonitor requestMonitor) {
		fMIBackend = getServicesTracker().getService(IMIBackend.class);
		if (fMIBackend == null) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No GDB backend in session " + getSession().getId())); //$NON-NLS-1$
			requestMonitor.done();
			return;
		}
		startCommandProcessing(fMIBackend.getMIInputStream(), fMIBackend.getMIOutputStream());
		register(new String[] { ICommandControl.class.getName(), ICommandControlService.class.getName(), IMICommandControl.class.getName(),
				AbstractMIControl.class.getName(), IGDBControl.class.getName() }, new Hashtable<String, String>());
		requestMonitor.done();
	}

	/** Also drains GDB's error output. */
	@Override
	protected void startCommandProcessing(InputStream inStream, OutputStream outStream) {
		startCommandProcessing(inStream, outStream, fMIBackend.getMIErrorStream());
	}

	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		stopCommandProcessing();
		unregister();
		super.shutdown(requestMonitor);
	}

	@Override
	public void terminate(final RequestMonitor rm) {
		queueCommand(getCommandFactory().createMIGDBExit(fControlDmc), new DataRequestMonitor<MIInfo>(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				// GDB may end before it answers
			}
		});
		waitForExit(rm, 0);
	}

	/** Checks every 100 ms; kills GDB after 2 s, gives up after 5 s. Once GDB has ended, tells the session. */
	private void waitForExit(final RequestMonitor rm, final int tries) {
		if (fMIBackend.getState() == IMIBackend.State.TERMINATED) {
			getSession().dispatchEvent(new GDBControlShutdownDMEvent(fControlDmc), getProperties());
			rm.done();
			return;
		}
		if (tries == 20)
			fMIBackend.destroy();
		if (tries == 50) {
			rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "GDB does not end")); //$NON-NLS-1$
			rm.done();
			return;
		}
		getExecutor().schedule(() -> waitForExit(rm, tries + 1), 100, TimeUnit.MILLISECONDS);
	}

	@Override
	public void completeInitialization(RequestMonitorWithProgress rm) {
		Map<String, Object> attributes = new HashMap<>();
		try {
			attributes = fLaunchConfiguration.getAttributes();
		} catch (CoreException e) {
			// none
		}
		getExecutor().execute(getCompleteInitializationSequence(attributes, rm));
	}

	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		return new FinalLaunchSequence(getSession(), attributes, rm);
	}
}
