/*
 * Replaces the GDB control service so the launch runs CRTFinalLaunchSequence, the MI command
 * threads read the CRT backend's error stream, and stops are forwarded to the Eclipse debug
 * framework when debugging is automated. startCommandProcessing builds the private Tx, Rx and
 * error threads of AbstractMIControl through reflection and starts them. initialize registers this
 * service as a session event listener once the base initialization succeeds, which lets the two
 * eventDispatched handlers turn MI stop events into model-specific DebugEvents; shutdown removes
 * that listener. terminate queues a target disconnect ahead of the base termination, at most once
 * per instance.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.services.ICRTDebugEventInfoStop;
import com.fenvavio.utils.automation.AutomationPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.service.extensions.GDBControl_HEAD;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.events.MIBreakpointHitEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MISignalEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIFrame;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

@SuppressWarnings("restriction")
public class CRTGDBControl_HEAD extends GDBControl_HEAD {

	public CRTGDBControl_HEAD(DsfSession session, ILaunchConfiguration config, CommandFactory factory) {
		super(session, config, factory);
	}

	/**
	 * Finds the nested class of AbstractMIControl whose simple name matches className ignoring
	 * case, builds it from this control and arg, writes it into the private field fieldName and
	 * returns it; throws ClassNotFoundException when nothing matches.
	 */
	private Object constructAndAssign(String fieldName, String className, Class<?> clazz, Object arg) throws Exception {
		Class<?>[] classes = AbstractMIControl.class.getDeclaredClasses();
		for (Class<?> classe : classes) {
			if (classe.getSimpleName().equalsIgnoreCase(className) == false)
				continue;
			// A nested class that is not static takes its enclosing AbstractMIControl as the first
			// constructor parameter, so this goes ahead of arg.
			Constructor<?> constructor = classe.getConstructor(AbstractMIControl.class, clazz);
			constructor.setAccessible(true);
			Object newInstance = constructor.newInstance(this, arg);

			Field field = AbstractMIControl.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(this, newInstance);
			return newInstance;
		}
		throw new ClassNotFoundException(String.format("constructAndAssign: Unable to find class %s", className));
	}

	@Override
	protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		return new CRTFinalLaunchSequence(getSession(), attributes, rm);
	}

	private void invokeMethod(Object target, String methodName) throws Exception {
		Method method = target.getClass().getMethod(methodName);
		method.setAccessible(true);
		method.invoke(target);
	}

	/**
	 * Creates the private Tx, Rx and error threads of AbstractMIControl through reflection and starts them.
	 */
	@Override
	@SuppressWarnings("nls")
	protected void startCommandProcessing(InputStream inStream, OutputStream outStream) {

		  try {
			Object tx = constructAndAssign("fTxThread", "TxThread", OutputStream.class, outStream);
			Object rx = constructAndAssign("fRxThread", "RxThread", InputStream.class, inStream);
			CRTGdbBackend backend = this.getServicesTracker().getService(CRTGdbBackend.class);

			// If no CRTGdbBackend service is registered, backend is null and this throws; the
			// exception is reported below.
			Object err = constructAndAssign("fErrorThread", "ErrorThread", InputStream.class, backend.getProcess().getErrorStream());
			// Starting only after all three are built and assigned means a failed construction
			// leaves none of them started.
			invokeMethod(tx,"start");
			invokeMethod(rx,"start");
			invokeMethod(err,"start");
			
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		
	}
	
	/**
	 * Queue up the service initialization steps.
	 * @param requestMonitor 
	 */
	@Override
	public void initialize(final RequestMonitor requestMonitor) {
		super.initialize(
				// Initialize the service
				new ImmediateRequestMonitor(requestMonitor) {
					@Override
					protected void handleSuccess() {
						// Registration waits for the base initialization to succeed; on failure
						// the parent requestMonitor receives the error and no listener is added.
						doInitialize(requestMonitor);
					}});
	}
	
	private void doInitialize(RequestMonitor requestMonitor) {
		getSession().addServiceEventListener(this, null);
			
		requestMonitor.done();
	}
	
	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		// Removes the listener added in doInitialize before the base shutdown runs.
		getSession().removeServiceEventListener(this);
		super.shutdown(requestMonitor);
	}
	
	@DsfServiceEventHandler
	public void eventDispatched(final MIStoppedEvent e) {
		// With automation off, no stop is forwarded.
		if (AutomationPreferences.isDebugAutomated() == false)
			return;
		// Only signal stops are forwarded from this handler, with the signal meaning as the
		// reason. The detail differs from the breakpoint handler's, so listeners can tell the two
		// apart.
		if (e instanceof MISignalEvent)
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{new DebugEvent(new ICRTDebugEventInfoStop()
				{@Override
				public String getEventSessionId() {return getContext().getSessionId();}

				@Override
				public  MIFrame getFrame() {return e.getFrame();}

				@Override
				public String getReason() {return ((MISignalEvent)e).getMeaning();}
				},DebugEvent.MODEL_SPECIFIC, 524288)});
	}
	
	@DsfServiceEventHandler
	public void eventDispatched(final MIBreakpointHitEvent e) {
		if (AutomationPreferences.isDebugAutomated() == false)
			return;
			// Every breakpoint hit is forwarded with the fixed reason Breakpoint and a detail
			// value that differs from the signal handler's.
			DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[]{new DebugEvent(new ICRTDebugEventInfoStop()
				{@Override
				public String getEventSessionId() {return getContext().getSessionId();}

				@Override
				public  MIFrame getFrame() {return e.getFrame();}

				@Override
				public String getReason() {return "Breakpoint";}
				},DebugEvent.MODEL_SPECIFIC, 1048576)});
	}
	
	/**
	 * Set by the first terminate call so any later call skips the disconnect command.
	 */
	private boolean fDisconnected = false;

	/**
	 * Sends a single target disconnect command before the default termination.
	 */
	@Override
	public void terminate(RequestMonitor rm) {
		CountingRequestMonitor countingRm = new CountingRequestMonitor(getExecutor(), rm);
		
		// One completion is always awaited for the base termination, and the disconnect adds one:
		// a first call waits for 2, a repeated call for 1.
		int count = 1;

		if (!fDisconnected) {
			fDisconnected = true;
			count++;
			final RequestMonitor disconnectRm = new RequestMonitor(getExecutor(), countingRm);
			queueCommand(
					getCommandFactory().createMITargetDisconnect(getContext()), 
					new DataRequestMonitor<MIInfo>(getExecutor(), disconnectRm) {
						// Ignore errors
						@Override public void handleCompleted() {
							// Calling done() with no error status keeps a failed disconnect from
							// failing the counting monitor, so termination still completes.
							disconnectRm.done();
						}
					});
		}
		
		// The counting monitor completes rm only after this many child monitors have finished.
		countingRm.setDoneCount(count);
		
		// The disconnect command is already queued when the base termination starts.
		super.terminate(countingRm);
	}
}
