/*
 * Extends the GDB launch so that, once the base control is initialized, the session gets a
 * peripheral-aware memory block retrieval, which is removed again at shutdown. The base class's
 * private executor and session are read by reflection while the fields initialize. A services
 * tracker, created on first use, finds the command control and processes services on the session
 * executor. initializeControl blocks until that setup is done, and shutdownSession disposes the
 * tracker and unregisters the adapters before the base shutdown runs.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.peripheral.memory.PeripheralMemoryBlockRetrieval;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralInstance;
import com.fenvavio.utils.general.Reporter;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.ISourceLocator;

public class CRTGdbLaunch  extends GdbLaunch {
	
	// Private fields of GdbLaunch, read by reflection
	@SuppressWarnings("restriction")
	private DefaultDsfExecutor fExecutor = (DefaultDsfExecutor) getField("fExecutor");
	/**
	 * Field initializers run after the GdbLaunch constructor returns, so these reads see what it
	 * stored; a failed read leaves null, and getTracker would then throw a NullPointerException on
	 * fSession.getId().
	 */
	@SuppressWarnings("restriction")
	private DsfSession fSession = (DsfSession) getField("fSession");
	
	private DsfServicesTracker fTracker;
	private DsfMemoryBlockRetrieval fMemRetrieval;
	
	public CRTGdbLaunch(ILaunchConfiguration launchConfiguration, String mode,
			ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
		Reporter.statusMessage(null, true);
	}
	
	/**
	 * getDeclaredField only finds fields declared by that exact class, so the lookup is made on
	 * GdbLaunch and not on this subclass; any failure is logged and gives null.
	 */
	private Object getField(String name) {
		Object ret = null;
		try {
			Field f = GdbLaunch.class.getDeclaredField(name);
			f.setAccessible(true);
			ret = f.get(this);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
		return ret;
	}
	
	@SuppressWarnings("restriction")
	private DsfServicesTracker getTracker() {
		// Built on first use and reused until shutdownSession disposes it and clears the field.
		if (fTracker == null)
			fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		return fTracker;
	}
	
	/**
	 * Make sure memory service is ready to roll
	 */
	@SuppressWarnings("restriction")
	@Override
	public void initializeControl() throws CoreException {
		super.initializeControl();
		
        try {
			// Runs the service lookups on the session's executor, and get() makes this thread wait
			// for the result, so an exception thrown inside arrives wrapped in an
			// ExecutionException.
			fExecutor.submit(new Callable<Object>() {
				public Object call() throws CoreException {
					ICommandControlService controlService = getTracker().getService(ICommandControlService.class);
					IMIProcesses procService = getTracker().getService(IMIProcesses.class);
					
					// If either service is missing, nothing is installed and fMemRetrieval stays
					// null, so shutdownSession skips the unregistering.
					if (controlService != null && procService != null) {
						fMemRetrieval = new PeripheralMemoryBlockRetrieval(GdbLaunchDelegate.GDB_DEBUG_MODEL_ID,
				                getLaunchConfiguration(), fSession);
						// The same retrieval object is registered under two adapter types, and
						// both are unregistered together at shutdown.
						fSession.registerModelAdapter(PeripheralInstance.class, fMemRetrieval);

						fSession.registerModelAdapter(IMemoryBlockRetrieval.class, fMemRetrieval);
						
	                	// The process and container contexts are built with empty IDs from the
	                	// command control's context, and the container is cast to the memory
	                	// context that initialize takes.
	                	IProcessDMContext procDmc = procService.createProcessContext(controlService.getContext(), "");
	                	IMemory.IMemoryDMContext memDmc = (IMemory.IMemoryDMContext) procService.createContainerContext(procDmc, "");
						fMemRetrieval.initialize(memDmc);
					}
					return null;
				}}).get();
		} 
		catch (InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					0, "Interrupted while waiting for get process callable.", e)); //$NON-NLS-1$
		} 
		catch (ExecutionException e) {
			// Unwraps the exception thrown inside the callable, whose call method declares
			// CoreException.
			throw (CoreException)(e.getCause());
		} 
		catch (RejectedExecutionException e) {
			// The executor refused the task, which the message reports as the debugger shutting
			// down before the launch completed.
			throw new CoreException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID,
					0, "Debugger shut down before launch was completed.", e)); //$NON-NLS-1$
		}
	}
	
	/**
     * Called when the launch is being cleaned up.
     */
    @ConfinedToDsfExecutor("getSession().getExecutor()")
	@Override
	public void shutdownSession(RequestMonitor requestMonitor) {
		if(fTracker != null)
			fTracker.dispose();
		
		fTracker = null;
		
		// The memory retrieval registered by initializeControl is this class's, so its adapters
		// are unregistered here.
		if (fMemRetrieval != null) {
			fSession.unregisterModelAdapter(PeripheralInstance.class);
			fSession.unregisterModelAdapter(IMemoryBlockRetrieval.class);
			fMemRetrieval = null;
		}
		
		// The base shutdown runs only after this class has done its own cleanup.
		super.shutdownSession(requestMonitor);
	}

}
