/*
 * Holds per-launch target discovery state for the debug session. getTargetDiscovery builds launch
 * script utilities from the launch configuration and takes their target discovery.
 * getStartupScript, getSupportsSwv, getNumHardwareBreakpoints and connect read that result, so
 * getTargetDiscovery has to run first for them to reflect a discovered target. Initialization only
 * registers the service. Shutdown clears the cached objects before unregistering.
 */
package com.fenvavio.dsfdebug.dsf.services;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.utils.ConnectionDetails;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.override.CRTDebugScript;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * TargetDiscoveryService provides the target discovery, launch script
 * utilities and startup script for a launch.
 */

public class TargetDiscoveryService extends AbstractDsfService {

	private LaunchScriptUtils fLaunchScriptUtils;
	private CRTDebugScript fStartupScript = null;
	private TargetDiscovery fTargetDiscovery = null;
	private GdbLaunch fLaunch;
	/**
	 * Defaults to true and changes only through setUseContinue.
	 */
	private boolean useContinue = true;
	
	private void doInitialize(RequestMonitor rm) {
		try {				
			// Register the service
			register(new String[]{TargetDiscoveryService.class.getName()}, new Hashtable<String, String>());
		}
		catch (Exception e) {
			rm.setStatus(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), -1,
					String.format("Cannot start TargetDiscovery service: %s", e.getMessage()), null));
			// The finally block still runs after this return, so rm is completed exactly once on
			// both the success path and the failure path.
			return;
		}
		finally {
			rm.done();
		}
	}
	
	@Override
	protected BundleContext getBundleContext() {
		return Activator.getDefault().getBundle().getBundleContext();
	}
	
	public LaunchScriptUtils getLaunchScriptUtils() {
		return fLaunchScriptUtils;
	}
	
	public CRTDebugScript getStartupScript() {
		// The script is built once, from whatever utilities and discovery exist at the first call.
		// If it is called before getTargetDiscovery, both are null, and a later discovery does not
		// rebuild the script.
		if (fStartupScript == null) {
			fStartupScript = new CRTDebugScript(fLaunchScriptUtils);
			fStartupScript.setEmulatorDiscovery(fTargetDiscovery);
		}
		return fStartupScript;
	}
	
	public TargetDiscovery getTargetDiscovery(IProgressMonitor monitor) {
		// Each call builds new utilities from the launch configuration and replaces the previous
		// utilities and discovery.
		fLaunchScriptUtils = new LaunchScriptUtils(fLaunch.getLaunchConfiguration(), monitor);
		fTargetDiscovery = fLaunchScriptUtils.getTargetDiscovery();
		return fTargetDiscovery;
	}
	
	// Tells whether a continue may be executed after running the scripts
	public boolean getUseContinue() {
		return useContinue;
	}
	
	/**
	 * SWV counts as supported only when both the discovery and the launch script utilities say so.
	 * For example, a probe that supports SWV with SWV turned off in the utilities gives false, and
	 * no discovery at all gives false.
	 */
	public boolean getSupportsSwv() {
		boolean hasSwv = false;
		
		if (fTargetDiscovery != null) {
			hasSwv = fTargetDiscovery.getSupportsSwv();
			if (hasSwv)
			{
				if (fLaunchScriptUtils != null)
					hasSwv = fLaunchScriptUtils.getSwv();
				else
					hasSwv = false;
			}
		}
		
		return hasSwv;
	}
	
	// Lifecycle
	@Override
	public void initialize(RequestMonitor rm) {
		super.initialize(new RequestMonitor(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}
	
	@Override
	public void shutdown(final RequestMonitor rm) {
		// Local references are dropped first; unregistering and the base shutdown, which completes
		// rm, follow.
		fStartupScript = null;
		fTargetDiscovery = null;
		fLaunchScriptUtils = null;
		unregister();	
		super.shutdown(rm);
	}
	
	/**
	 * The launch is kept so that getTargetDiscovery can read its launch configuration.
	 */
	public TargetDiscoveryService(DsfSession session, GdbLaunch launch) {
		super(session);
		fLaunch = launch;
	}

	public void setUseContinue(boolean useContinue) {
		this.useContinue = useContinue;
	}

	/** The hardware breakpoints of the target; 0 before getTargetDiscovery has run. */
	public int getNumHardwareBreakpoints() {
		// Before getTargetDiscovery has run, or after shutdown, this reports 0 hardware
		// breakpoints.
		return (fTargetDiscovery != null) ? fTargetDiscovery.getNumHardwareBreakpoints() : 0;
	}

	/**
	 * GDB starts the stub through its pipe, so there is nothing to start here: the status says
	 * whether the discovery found a probe to connect through.
	 */
	public IStatus connect(ConnectionDetails details) {
		// A negative emulator index means the discovery found no probe, which is reported the same
		// way as having no discovery at all.
		if (fTargetDiscovery == null || fTargetDiscovery.getEmulatorIndex() < 0) {
			return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), "No debug probe found");
		}
		return Status.OK_STATUS;
	}
}
