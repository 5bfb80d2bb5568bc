package com.fenvavio.dsfdebug.dsf.services;

import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.StubOutputWrapper;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.ui.console.ConsolePlugin;
import org.osgi.framework.BundleContext;

/**
 * StubMsgServerService allocates and owns a StubMsgServer. The server is
 * run on a port determined by the system. The assigned port may be obtained
 * using the getStubMsgServerPort method.
 */

public class StubMsgServerService extends AbstractDsfService {
	private DsfSession fSession;
	private ICommandControlService fCommandControl;
	private CRTCommandFactory fCommandFactory;
	private String fName;
	
	private ConsoleStreamer fConsoleStreamer;
	private StubMsgServer fStubMsgServer;
	private StubOutputWrapper fStubOutputWrapper;
	
	public StubMsgServerService(DsfSession session, ICommandControlService commandControl, CRTCommandFactory commandFactory, String name) {
		super(session);
		fSession = session;
		fCommandControl = commandControl;
		fCommandFactory = commandFactory;
		fName = name;
	}

	@ConfinedToDsfExecutor("fSession#getExecutor")
	public void dispose() {
		// Remove session event listener
		fSession.removeServiceEventListener(this);
	}

	private void doInitialize(RequestMonitor rm) {
		try {	
			// Choose a socket from the system to run on
			fStubMsgServer = new StubMsgServer(0);
			fStubMsgServer.run();
			// Pass the server to a console streamer
			fConsoleStreamer = new ConsoleStreamer((ILaunch) fSession.getModelAdapter(ILaunch.class), String.format("%s Debug messages", fName), fStubMsgServer, fCommandControl);
			// Pass this streamer onto the command factory for use
			fCommandFactory.setConsoleStreamer(fConsoleStreamer);
			// Create an easy-to-use stub output wrapper for msgs
			fStubOutputWrapper = new StubOutputWrapper(fConsoleStreamer);
			// Register the service
			register(new String[]{StubMsgServerService.class.getName()}, new Hashtable<String, String>());
		}
		catch (Exception e) {
			// A failure partway leaves the fields built so far set; the monitor carries the error
			// and is still completed below.
			rm.setStatus(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), -1,
					String.format("Cannot start StubMsgServer service: %s", e.getMessage()), null));
		}
		
		rm.done();
	}
	
	@Override
	protected BundleContext getBundleContext() {
		return Activator.getDefault().getBundle().getBundleContext();
	}

	public ConsoleStreamer getConsoleStreamer() {
		return fConsoleStreamer;
	}
	
	public StubMsgServer getStubMsgServer() {
		return fStubMsgServer;
	}
	
	// Return the assigned port number, or -1 if there is no server
	public int getStubMsgServerPort() {
		return getStubMsgServer() != null ? getStubMsgServer().getPort() : -1;
	}

	// Brings the stub message console to the front
	public void showStubMsgConsole() {
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(fConsoleStreamer.getConsole());
	}

	public StubOutputWrapper getStubOutputWrapper() {
		return fStubOutputWrapper;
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
		unregister();
	
		// The server is missing if initialization failed before it was created.
		if (fStubMsgServer != null) {
			fStubMsgServer.kill();
		}
		fStubOutputWrapper = null;		
		// The streamer is disposed only after the server has been killed.
		if (fConsoleStreamer != null) {
			fConsoleStreamer.dispose();
			fConsoleStreamer = null;
		}
		
		fConsoleStreamer = null;
		fStubMsgServer = null;
		fCommandControl = null;
		fCommandFactory = null;
		super.shutdown(rm);
	}
	
}
