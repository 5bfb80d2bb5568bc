/*
 * Fetches the stub's info data and its register name list by queuing commands from the command
 * factory on the command control service, and caches each result for the session. getInfoAll and
 * getRegisterList answer from the cache when it is filled, or else queue a command and fill the
 * cache when it succeeds. The four index and name lookups read the cached register map, so
 * getRegisterList must have completed first. Initialization hands this service to the command
 * factory and then registers it. Shutdown unregisters it, disposes the database and drops the
 * cached data.
 */
package com.fenvavio.dsfdebug.dsf.services;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.ProxyMIDataListRegisterNamesInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.RegisterNameMapping;
import com.fenvavio.dsfdebug.dsf.commands.info.StubInfoAllInfo;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterNamesInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * StubDataService fetches the stub info and the register name mappings
 * through the CRTCommandFactory commands and caches them for the session.
 */

public class StubDataService extends AbstractDsfService {

	/**
	 * Kept so that dispose can remove this service as an event listener of the session.
	 */
	private DsfSession fSession;
	
	private ICommandControlService fCommandControl;
	private CRTCommandFactory fCommandFactory;
	private String fName;
	
	/**
	 * Null means the stub info has not been fetched yet; getInfoAll queues the command only while
	 * this is null.
	 */
	private StubInfoDatabase fStubInfoDatabase = null;
	/**
	 * Null until the register list command has succeeded, and again after shutdown; the lookup
	 * methods index into it directly.
	 */
	private RegisterNameMapping[] fRegisterMap = null;
	
	public StubDataService(DsfSession session, ICommandControlService commandControl, CRTCommandFactory commandFactory, String name) {
		super(session);
		fSession = session;
		fCommandControl = commandControl;
		fCommandFactory = commandFactory;
		fName = name;
	}

	/**
	 * Parses the command result into a new database and stores it as the cache, so later
	 * getInfoAll calls answer without queuing a command.
	 */
	private StubInfoDatabase buildStubInfoDatabase(IDMContext dmc, StubInfoAllInfo info) {
		fStubInfoDatabase = new StubInfoDatabase(info.getResult());
		return fStubInfoDatabase;
	}

	@ConfinedToDsfExecutor("fSession#getExecutor")
	public void dispose() {
		// Remove session event listener
		fSession.removeServiceEventListener(this);
	}

	/**
	 * Runs only after the base initialization has succeeded. An exception in either step turns
	 * into an error status on rm, and rm is completed exactly once.
	 */
	private void doInitialize(RequestMonitor rm) {
		try {	
			// Set the data service on the factory
			fCommandFactory.setStubDataService(this);
			// Registers in the OSGi service registry under the class name, so other components can
			// look this service up.
			register(new String[]{StubDataService.class.getName()}, new Hashtable<String, String>());
		}
		catch (Exception e)
		{
			rm.setStatus(new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), -1,
					String.format("Cannot start StubDataService service: %s", e.getMessage()), null));
		}
		
		rm.done();		
	}
	
	@Override
	protected BundleContext getBundleContext() {
		return Activator.getDefault().getBundle().getBundleContext();
	}
	
	// Runs the stub info command and builds a database for storing peripheral information
	public void getInfoAll(IDMContext ctx, DataRequestMonitor<StubInfoDatabase> rm) {
		// Only run the command if we haven't got the data already
		if (fStubInfoDatabase == null) {			
			fCommandControl.queueCommand(
					fCommandFactory.createStubInfoAll(ctx),
        		new DataRequestMonitor<StubInfoAllInfo>(getExecutor(), rm) {
                	@Override
                	protected void handleFailure() {
                		super.handleFailure();
                	}

                	@SuppressWarnings("synthetic-access")
                	@Override
                	protected void handleSuccess() {
						// The database is built on the service executor, and rm completes only
						// after the cache has been filled.
						rm.setData(buildStubInfoDatabase(ctx,getData()));
						rm.done();
                	}
				}
			);
		}
		else
		{
			rm.setData(fStubInfoDatabase);
			rm.done();
		}
	}
	
	public String getName() {
		return fName;
	}
	
	public StubInfoDatabase getStubInfoDatabase() {
		return fStubInfoDatabase;
	}
	
	// Register access and conversion
	public String getRegisterGdbNameFromIndex(int i) {
		// Only an index at or past the end is caught: with three mappings, index 3 returns null.
		if (i >= fRegisterMap.length)
			return null;
		
		return fRegisterMap[i].getGdbname();
	}
	  
	/**
	 * Linear search that returns the first match; for example, with GDB names r0 and r1, "r1"
	 * gives 1, and an unknown name gives -1. The name must not be null, because equals is called
	 * on it.
	 */
	public int getRegisterIndexFromGdbName(String name) {
		  
		for (int i = 0; i < fRegisterMap.length; i++) {
			if (name.equals(fRegisterMap[i].getGdbname()))
				return i;
		}

		return -1;
	}
	   
	/**
	 * Same search, but over the stub names, so a stub name can be turned into a GDB name through
	 * the shared index.
	 */
	public int getRegisterIndexFromStubName(String name) {
		  
		for (int i = 0; i < fRegisterMap.length; i++) {
			if (name.equals(fRegisterMap[i].getName()))
				return i;
		}

		return -1;
	}
	   
	public void getRegisterList(IRunControl.IContainerDMContext dmc, DataRequestMonitor<RegisterNameMapping[]> rm) {
	
		if (fRegisterMap == null) {
			fCommandControl.queueCommand(
				fCommandFactory.createMIDataListRegisterNames(dmc), 
				new DataRequestMonitor<MIDataListRegisterNamesInfo>(getExecutor(), rm) {

	                	@Override
	                	protected void handleFailure() {
	                		super.handleFailure();
	                	}

	                	@SuppressWarnings("synthetic-access")
	                	@Override
	                	protected void handleSuccess() {
	                		// getData() here calls the private overload below, which also stores
	                		// the map as the cache.
	                		rm.setData(getRegisterList(getData()));
	                		rm.done();
	                	}				
				}
			);
		}
		else
		{
			rm.setData(fRegisterMap);
			rm.done();
		}	
	}

	private RegisterNameMapping[] getRegisterList(MIDataListRegisterNamesInfo data) {
		// Only the proxy result type carries the mapping. Any other result type gives an empty
		// array, and that array is cached too: later calls skip the command, the lookups return
		// -1, and the index methods return null.
		if (data instanceof ProxyMIDataListRegisterNamesInfo)
			fRegisterMap = ((ProxyMIDataListRegisterNamesInfo)data).getRegisterList();
		else
			fRegisterMap = new RegisterNameMapping[0];		  
		return fRegisterMap;
	}

	/**
	 * Uses the same bounds rule as getRegisterGdbNameFromIndex, but returns the stub name.
	 */
	public String getRegisterStubNameFromIndex(int i) {
		if (i >= fRegisterMap.length)
			return null;
		
		return fRegisterMap[i].getName();
	}

	// Lifecycle
	@Override
	public void initialize(RequestMonitor rm) {
		// The wrapper uses the immediate executor, so doInitialize runs as soon as the base
		// initialization succeeds. If the base initialization fails, doInitialize is skipped and
		// the failure goes straight to rm.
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
		
		if (fStubInfoDatabase != null) {
			fStubInfoDatabase.dispose();
			fStubInfoDatabase = null;
		}
		
		if (fRegisterMap != null) {
			for (int i = 0; i < fRegisterMap.length; i++) {
				// The cleared array is the same one handed to getRegisterList callers, so any
				// caller still holding it sees null entries.
				fRegisterMap[i] = null;
			}
			fRegisterMap = null;
		}
		fCommandControl = null;
		fCommandFactory = null;
				
		// The base shutdown is what completes rm, so it runs last, after all local state is
		// cleared.
		super.shutdown(rm);
	}




}
