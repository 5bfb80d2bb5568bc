package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.dsfdebug.dsf.services.ICRTDsfService;
import com.fenvavio.dsfdebug.dsf.services.ICRTServiceFactory;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;
import com.fenvavio.dsfdebug.dsf.services.StubMsgServerService;
import com.fenvavio.dsfdebug.dsf.services.StubSwvService;
import com.fenvavio.dsfdebug.dsf.services.TargetDiscoveryService;
import com.fenvavio.dsfdebug.peripheral.model.IPeripheral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence.Execute;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence.RollBack;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.FinalLaunchSequence;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.ui.progress.UIJob;

/**
 * Final launch sequence that adds the CRT specific steps right after
 * the standard initialization step.
 */
public class CRTFinalLaunchSequence extends FinalLaunchSequence
{
	// CRT IDs
	private static final String GdbPluginID = "org.eclipse.cdt.dsf.gdb"; 

	// For all sequences and all steps within sequences
	private DsfSession fSession;

	// Services we've added
	private StubMsgServerService fStubMsgServerService;
	private StubSwvService fStubSwvService;
	private StubDataService fStubDataService;
	private TargetDiscoveryService fTargetDiscoveryService;
	private IGDBControl fCommandControl;
	// Get the command factory, so we override it
	private CRTCommandFactory fCommandFactory;
	private IGDBBackend fGDBBackend;
	private DsfServicesTracker fTracker;
	private GdbLaunch fLaunch;

	// Additions to the overall launch sequence steps.
	private String[] newInitSteps = {"stepCRTFinalLaunchSequenceInitialize",	// Obtain services and command factory
							"stepStartTargetDiscoveryService",			// Start Target Discovery service
							"stepDoTargetDiscovery",					// Scan the device
							"stepStartStubMsgService",					// Start Stub Message service
							"stepStartSwvService",						// Start Stub SWV service
							"stepStartStubDataService",					// Start Stub Data service
							"stepCreatePeripheralService",
							"stepCreateMiscServices",					// Any generic service happens here
							"stepCRTCleanup"}; 							// Dispose services tracker


	private static final String EXTENSION_ID = "com.fenvavio.dsfdebug.services";
	private static final String DSF_SERVICE = "dsfservice";
	private static final String ID = "id";
	
	/**
	 * Constructor
	 */
	public CRTFinalLaunchSequence(DsfSession sess, Map<String, Object> opts, RequestMonitorWithProgress rm)
	{
		super(sess, opts, rm);
		fSession = sess;
		fLaunch = (GdbLaunch)fSession.getModelAdapter(ILaunch.class);	
	}

	/**
	 * Override execution order, for CRT specific steps.
	 */
	@Override
	protected String[] getExecutionOrder(String group)
	{
		if (GROUP_TOP_LEVEL.equals(group))
		{
			// Steps are inserted into the parent's top-level order; if
			// "stepInitializeFinalLaunchSequence" is absent, indexOf gives -1 and the CRT steps go
			// to the front of the list.
			List<String> orderList = new ArrayList<String>(Arrays.asList(super.getExecutionOrder(GROUP_TOP_LEVEL)));
			// Insert right after "stepInitializeFinalLaunchSequence"
			orderList.addAll(orderList.indexOf("stepInitializeFinalLaunchSequence") + 1, Arrays.asList(newInitSteps));
			return orderList.toArray(new String[orderList.size()]);
		}
		// Only the top-level group is defined here, so any other group name yields no steps.
		return null;
	}
	
	/**
	 * Rollback the step by disposing the services tracker
	 */
	@RollBack("stepCRTFinalLaunchSequenceInitialize")
	public void rollBackCRTFinalLaunchSequenceInitialize(RequestMonitor rm) 
	{
		// Shared by rollback and cleanup, so the tracker may already be gone; the null check keeps
		// a second dispose from running.
		if (fTracker != null)
			fTracker.dispose();
			
		fTracker = null;
		rm.done();
	}

	/**
	 * Create the services contributed through the services extension point.
	 */
	@Execute
	public void stepCreateMiscServices(RequestMonitor rm)
	{
		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_ID);
		
		// Every contributed service is initialised before rm completes. A failure records an error
		// status but the loop goes on; rm then fails with every failure's status.
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		for (int i = 0; i < config.length; i++)
		{
			IConfigurationElement configElement = config[i];
			String attID = configElement.getAttribute(ID);

			try
			{
				ICRTServiceFactory svcFactory = (ICRTServiceFactory)configElement.createExecutableExtension(DSF_SERVICE);
				// Each service gets the CRT command factory and control service, so this step must
				// follow stepCRTFinalLaunchSequenceInitialize.
				ICRTDsfService svc = fLaunch.getServiceFactory().createService(ICRTDsfService.class, fLaunch.getSession(), svcFactory, fLaunch, fCommandFactory, fCommandControl);
				if (svc == null)
					throw new CoreException(new Status(IStatus.ERROR, GdbPluginID, -1, "Null returned when creating service: " + attID, null));
			
				svc.initialize(crm);
			}
			catch(CoreException e)
			{
				crm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Unable to start service: " + attID, e));
				crm.done();
			}
		}
		
		crm.setDoneCount(config.length);
	}

	/**
	 * Creates and initializes the peripheral service.
	 */
	@Execute
	public void stepCreatePeripheralService(RequestMonitor rm)
	{
		// Standard service, just create and install
		IPeripheral svc = fLaunch.getServiceFactory().createService(IPeripheral.class, fLaunch.getSession());
		// rm passes straight to initialize, so this step completes only when the peripheral
		// service does.
		svc.initialize(rm);
	}

	/**
	 * Disposes the services tracker used by the CRT steps.
	 */
	@Execute
	public void stepCRTCleanup(RequestMonitor rm) 
	{
		if (fTracker != null)
			fTracker.dispose();
			
		fTracker = null;
		rm.done();
	}

	/**
	 * Obtains the services and the CRT command factory used by the later steps.
	 */
	@Execute
	public void stepCRTFinalLaunchSequenceInitialize(RequestMonitor rm) 
	{
		// Setup tracker to allow us to get services
		fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());

		// Setup some common services
		fGDBBackend = fTracker.getService(IGDBBackend.class);

		// Each lookup fails the step at once, so later steps can rely on the backend, control and
		// CRT command factory being set.
		if (fGDBBackend == null)	
		{
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain GDBBackend service", null));
			rm.done();
			return;
		}

		// Get the control service
		fCommandControl = fTracker.getService(IGDBControl.class);

		if (fCommandControl == null)	
		{
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain control service", null));
			rm.done();
			return;
		}
		
		CommandFactory factory = fCommandControl.getCommandFactory();
	
		// Later steps cast to CRTCommandFactory, so a control built with any other factory stops
		// the launch here.
		if (!(factory instanceof CRTCommandFactory))
		{
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Cannot obtain correct command factory", null));
			rm.done();
			return;
		}
		
		fCommandFactory = (CRTCommandFactory)factory;
		rm.done();
	}

	/**
	 * Uses the TargetDiscoveryService to perform device discovery.
	 */
	@Execute  
	public void stepDoTargetDiscovery(final RequestMonitor requestMonitor)
	{
		// The discovery job is posted from the session executor, and requestMonitor completes only
		// when the job reports back.
		fSession.getExecutor().execute(new DsfRunnable() 
		{
			public void run() 
			{
				// Discovery runs as a UI job
				new TargetDiscoveryJob("TargetDiscovery", new DataRequestMonitor<TargetDiscovery>(getExecutor(), requestMonitor) 
				{
					// A cancelled discovery fails the whole launch sequence with an error status
					// rather than just skipping the step.
					@Override
					protected void handleCancel()
					{
						// Fail the job if it is canceled.
						requestMonitor.cancel();
						requestMonitor.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Target Discovery cancelled debug session", null));
						requestMonitor.done();
					}

					@Override
					protected void handleSuccess()
					{
						// Discovery job has finished, we are done here.
						requestMonitor.done();
					}
				}).schedule();
			}
		});
	}

	/**
	 * Starts the stub data service
	 */
	@Execute
	public void stepStartStubDataService(RequestMonitor rm)
	{
		// Derive program name
		String programName = "unknown";
		// Every stub service is named after the program file without its extension, e.g.
		// "/a/b/app.elf" gives "app". With no program path the name is "unknown".
		IPath programPath = fGDBBackend.getProgramPath();
		if (programPath != null)
			programName = programPath.removeFileExtension().lastSegment();

		// Create stub data service
		fStubDataService = fLaunch.getServiceFactory().createService(StubDataService.class, fLaunch.getSession(), fCommandControl, fCommandFactory, programName);
		if (fStubDataService != null )
			 fStubDataService.initialize(rm);
		else
		{
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Unable to start stub data service", null));
			rm.done();
		}
	}

	/**
	 * Starts the stub message service
	 */
	@Execute
	public void stepStartStubMsgService(RequestMonitor rm)
	{
		// Derive program name
		String programName = "unknown";
		IPath programPath = fGDBBackend.getProgramPath();
		if (programPath != null)
			programName = programPath.removeFileExtension().lastSegment();

		// Create stub msg server service
		fStubMsgServerService = fLaunch.getServiceFactory().createService(StubMsgServerService.class, fLaunch.getSession(), fCommandControl, fCommandFactory, programName);
		if (fStubMsgServerService != null)
			fStubMsgServerService.initialize(rm);
		else
		{
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Unable to start stub message server service", null));
			rm.done();
		}
	}

	/**
	 * Starts the stub SWV service, if SWV supported
	 */
	@Execute
	public void stepStartSwvService(RequestMonitor rm)
	{
		// This step needs the discovery service from the earlier steps. A missing service or a
		// target without SWV skips the step without error; only a failed creation when SWV is
		// supported is an error.
		boolean swvSupported = false;

		// This runs after stepDoTargetDiscovery, so the SWV support query sees the result of the
		// scan.
		if (fTargetDiscoveryService != null)
		{
			// Query Target Discovery service to see if SWV is supported
			swvSupported = fTargetDiscoveryService.getSupportsSwv();
			if (swvSupported)
				fStubSwvService = fLaunch.getServiceFactory().createService(StubSwvService.class, fLaunch.getSession(), fCommandControl, fCommandFactory);
		}
		if (fStubSwvService != null)
			fStubSwvService.initialize(rm);
		else
		{
			if (swvSupported)
				rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Unable to start stub SWV service", null));
			rm.done();
		}
	}

	/**
	 * Starts the target discovery service
	 */
	@Execute
	public void stepStartTargetDiscoveryService(RequestMonitor rm)
	{
		// Create target discovery service
		fTargetDiscoveryService = fLaunch.getServiceFactory().createService(TargetDiscoveryService.class, fLaunch.getSession(), fLaunch);
		if (fTargetDiscoveryService != null)
			fTargetDiscoveryService.initialize(rm);
		else
		{
			rm.setStatus(new Status(IStatus.ERROR, GdbPluginID, -1, "Unable to start target discovery service", null));
			rm.done();
		}
	}
	
	/**
	 * The Job class used to request target device discovery
	 */
	private class TargetDiscoveryJob extends UIJob
	{
		protected DataRequestMonitor<TargetDiscovery> fRequestMonitor;

		public TargetDiscoveryJob(String name, DataRequestMonitor<TargetDiscovery> requestMonitor)
		{
			super(name);
			fRequestMonitor = requestMonitor;
		}

		public IStatus runInUIThread(IProgressMonitor monitor)
		{
			// Discovery runs on the UI thread. A cancel from the progress monitor becomes a cancel
			// on the request monitor, which handleCancel turns into a failed launch.
			TargetDiscovery targetDiscovery = fTargetDiscoveryService.getTargetDiscovery(monitor);
			if (monitor.isCanceled())
				fRequestMonitor.cancel();
			else
				fRequestMonitor.setData(targetDiscovery);

			fRequestMonitor.done();
			return Status.OK_STATUS;
		}
	}
}
