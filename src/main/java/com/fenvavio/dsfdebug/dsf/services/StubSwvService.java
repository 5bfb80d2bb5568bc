/*
 * Starts an SWV packet server on a port chosen by the system during service initialization, then
 * registers the service so others can find it. getStubSwvPort exposes that port, or -1 when no
 * server exists. The service also holds the command control, the command factory and the monitor
 * capabilities, which are set from outside through setCapabilities. Shutdown kills the server and
 * clears every reference.
 */
package com.fenvavio.dsfdebug.dsf.services;

import com.fenvavio.debugcommon.swv.SwvPacketServer;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMonCapabilitiesInfo;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * StubSwvService allocates and owns a SwvPacketServer. The server is run
 * on a port determined by the system. The assigned port may be obtained
 * using the getStubSwvPort method.
 */

public class StubSwvService extends AbstractDsfService {
	/**
	 * Null before doInitialize creates it, and again after shutdown.
	 */
	private SwvPacketServer fSwvPacketServer;
	private ICommandControlService fCommandControl;
	private CRTCommandFactory fCommandFactory;
    /**
     * Stays null until setCapabilities is called, and is reset to null by shutdown.
     */
    private StubMonCapabilitiesInfo fCapabilitiesInfo = null;

	/**
	 * Returns the factory given to the constructor, or null after shutdown.
	 */
	public CRTCommandFactory getfCommandFactory() {
		return fCommandFactory;
	}

	public ICommandControlService getfCommandControl() {
		return fCommandControl;
	}

	/**
	 * @return the fSwvPacketServer
	 */
	public SwvPacketServer getPacketServer() {
		return fSwvPacketServer;
	}
	
	public StubSwvService(DsfSession session, ICommandControlService commandControl, CRTCommandFactory commandFactory) 
	{
		super(session);
		fCommandControl = commandControl;
		fCommandFactory = commandFactory;
	}

	@Override
	protected BundleContext getBundleContext() {
		return Activator.getDefault().getBundle().getBundleContext();
	}
	
	// Return the assigned port number, or -1 if there is no server
	public int getStubSwvPort() {
		// For example, it returns -1 if the server constructor threw during initialization, or
		// after shutdown has cleared the field.
		return fSwvPacketServer != null ? fSwvPacketServer.getPort() : -1;
	}
	
	@Override
	public void initialize(RequestMonitor rm) 
	{
		// The base initialization completes first on the immediate executor; doInitialize runs
		// only if it succeeded.
		super.initialize(new RequestMonitor(ImmediateExecutor.getInstance(), rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}
	
	private void doInitialize(RequestMonitor rm) {
		try {	
			// Launch SWV packet server on a system-chosen port
			fSwvPacketServer = new SwvPacketServer(0);						
			// Port 0 on the line above lets the system pick a free port; getPort reports the port
			// actually assigned.
			fSwvPacketServer.run();
			
			// Register the service
			register(new String[]{StubSwvService.class.getName()}, new Hashtable<String, String>());
		}
		catch (Exception e) {
			// A failure while creating the server, starting it or registering becomes an error
			// status on rm, and rm is still completed below.
			rm.setStatus(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), -1,
					String.format("Cannot start StubSwvService service: %s", e.getMessage()), null));
		}		
		rm.done();
	}
	
    public void setCapabilities(StubMonCapabilitiesInfo info) {
    	fCapabilitiesInfo = info;
    }

    public StubMonCapabilitiesInfo getCapabilities() {
        return fCapabilitiesInfo;
    }

    @Override
	public void shutdown(final RequestMonitor rm) {
		unregister();
		// The server is killed only if initialization got far enough to create it.
		if (fSwvPacketServer != null) {
			fSwvPacketServer.kill();
			fSwvPacketServer = null;
		}	
		fCapabilitiesInfo = null;	
		fCommandControl = null;
		fCommandFactory = null;
		super.shutdown(rm);
	}
}
