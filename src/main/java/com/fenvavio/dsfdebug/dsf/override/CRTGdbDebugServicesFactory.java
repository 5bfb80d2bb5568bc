/*
 * Extends the CDT GDB services factory so that a debug session gets its own command control,
 * backend, registers and processes services, plus several extra services built on request. The
 * base factory calls the protected create methods, while createService tests the requested
 * interface against each extra service type in a fixed order, collects constructor arguments from
 * optionalArgs by their runtime type, and hands anything unmatched to the base factory. The stub
 * and discovery services are built through small helpers that log a failed constructor and return
 * null instead of throwing.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.services.ICRTDsfService;
import com.fenvavio.dsfdebug.dsf.services.ICRTServiceFactory;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;
import com.fenvavio.dsfdebug.dsf.services.StubMsgServerService;
import com.fenvavio.dsfdebug.dsf.services.StubSwvService;
import com.fenvavio.dsfdebug.dsf.services.TargetDiscoveryService;
import com.fenvavio.dsfdebug.peripheral.model.IPeripheral;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralService;
import com.fenvavio.dsfdebug.register.mi.CRTMIRegisters;

import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_0;
import org.eclipse.cdt.dsf.gdb.service.GDBProcesses_7_1;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CRTGdbDebugServicesFactory extends GdbDebugServicesFactory {

	private final String	fVersion;

	public CRTGdbDebugServicesFactory(String version) {
		super(version);
		fVersion = version;
	}

	@Override
	protected ICommandControl createCommandControl(DsfSession session,
			ILaunchConfiguration config) {
		// Each command control is given a new CRTCommandFactory of its own.
		return new CRTGDBControl_7_2(session, config, new CRTCommandFactory());
	}

	@Override
	protected IProcesses createProcessesService(DsfSession session) {
		// Versions are compared number by number, so the highest threshold that fVersion reaches
		// wins; for example "7.10" and "13.1" are at least "7.2" and get CRTGDBProcesses_7_2.
		if (compareVersionWith("7.2") >= 0) {
			return new CRTGDBProcesses_7_2(session);
		} else if (compareVersionWith("7.1") >= 0) {
			return new GDBProcesses_7_1(session);
		} else if (compareVersionWith("7.0") >= 0) {
			return new GDBProcesses_7_0(session);
		} else {
			// Versions below "7.0", such as "6.8", get the plain GDBProcesses service.
			return new GDBProcesses(session);
		}
	}
	
	/**
	 * Register our own Register MI service
	 */
	@Override
	protected IRegisters createRegistersService(DsfSession session)
	{
		//return an instance of our own implementation of the registers service
		return new CRTMIRegisters(session);
	}
	
	
	/**
	 * Add Swv service to list
	 *
	 */
	@Override
	public <V> V createService(Class<V> serviceInterface, DsfSession session,
			Object... optionalArgs) {
		// isAssignableFrom is true when the requested type is this class or a subclass of it, and
		// the first matching branch wins, so the order of these checks decides which branch serves
		// a given type.
		if (StubMsgServerService.class.isAssignableFrom(serviceInterface)) {
			ICommandControlService commandControl = null;
			CRTCommandFactory commandFactory = null;
			String port = "";
			
			// Arguments are told apart only by their runtime type: a missing one leaves its
			// variable null or the port empty, and if two arguments have the same type the later
			// one wins.
			for (Object arg : optionalArgs) {
				if (arg instanceof ICommandControlService) {
					commandControl = (ICommandControlService) arg;
				} else if (arg instanceof CRTCommandFactory) {
					commandFactory = (CRTCommandFactory) arg;
				} else if (arg instanceof String) {
					port = (String) arg;
				}
				
			}
			
			// The unchecked cast relies on the caller asking for the stub message server type; the
			// value may be null if the constructor failed.
			return (V) createStubMsgServerService(session, commandControl, commandFactory,port);
		} else if (StubSwvService.class.isAssignableFrom(serviceInterface)) {
			ICommandControlService commandControl = null;
			CRTCommandFactory commandFactory = null;
			
			for (Object arg : optionalArgs) {
				if (arg instanceof ICommandControlService) {
					commandControl = (ICommandControlService) arg;
				} else if (arg instanceof CRTCommandFactory) {
					commandFactory = (CRTCommandFactory) arg;
				}
			}
			
			// Any String arguments are ignored here, because this service takes no port.
			return (V) createStubSwvService(session, commandControl, commandFactory);
		} else if (TargetDiscoveryService.class.isAssignableFrom(serviceInterface)) {
			GdbLaunch launch = null;
			
			for (Object arg : optionalArgs) {
				if (arg instanceof GdbLaunch) {
					launch = (GdbLaunch) arg;
				}
				
			}
			
			// launch stays null when no GdbLaunch is among the arguments.
			return (V) createtargetDiscoveryService(session, launch);
		}
		
		else if (IPeripheral.class.isAssignableFrom(serviceInterface)) {
			// The launch comes from the session's model adapter, not from optionalArgs, which this
			// branch ignores.
			return (V)new PeripheralService(session, (ILaunch) session.getModelAdapter(ILaunch.class));
		} else if (StubDataService.class.isAssignableFrom(serviceInterface)) {
			ICommandControlService commandControl = null;
			CRTCommandFactory commandFactory = null;
			String port = "";
			
			for (Object arg : optionalArgs) {
				if (arg instanceof ICommandControlService) {
					commandControl = (ICommandControlService) arg;
				} else if (arg instanceof CRTCommandFactory) {
					commandFactory = (CRTCommandFactory) arg;
				} else if (arg instanceof String) {
					port = (String) arg;
				}
			}
			
			return (V) createStubDataService(session, commandControl, commandFactory, port);
		} 
		else if (IProcesses.class.isAssignableFrom(serviceInterface)) {
			// Routes a direct IProcesses request through the version-dependent choice in
			// createProcessesService.
			return (V) createProcessesService(session);
		} else if (ICRTDsfService.class.isAssignableFrom(serviceInterface)) {
			ICRTServiceFactory factory = null;
			
			for (Object arg : optionalArgs) {
				if (arg instanceof ICRTServiceFactory) {
					factory = (ICRTServiceFactory) arg;
				}
			}
			
			// The whole optionalArgs array, including the factory itself, goes to the custom
			// factory; without a factory this branch falls through to the base factory below.
			if (factory != null) {
				return (V) (factory.createService(session, optionalArgs));
			}
		}
		
		// Reached for every type not handled above and for ICRTDsfService requests that carried no
		// ICRTServiceFactory.
		return super.createService(serviceInterface, session, optionalArgs);
	}
	
	/**
	 * Any exception from the constructor is logged and null is returned, so callers must expect
	 * null.
	 */
	protected StubDataService createStubDataService(DsfSession session,
			ICommandControlService commandControl, CRTCommandFactory commandFactory, String port) {
		try {
			return new StubDataService(session, commandControl, commandFactory, port);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
 		}
		return null;
	}
	
	/**
	 * Like createStubDataService, this logs any constructor exception and returns null.
	 */
	protected StubMsgServerService createStubMsgServerService(DsfSession session,
			ICommandControlService commandControl, CRTCommandFactory commandFactory, String port) {
		try {
			return new StubMsgServerService(session, commandControl, commandFactory, port);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
 		}
		return null;
	}
	
	/**
	 * Returns null after logging if the constructor throws.
	 */
	protected StubSwvService createStubSwvService(DsfSession session,
			ICommandControlService commandControl, CRTCommandFactory commandFactory) {
		try {
			return new StubSwvService(session, commandControl, commandFactory);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
 		}
		return null;
	}

	/**
	 * Returns null after logging if the constructor throws; launch may already be null when it
	 * arrives here.
	 */
	protected TargetDiscoveryService createtargetDiscoveryService(DsfSession session,
			GdbLaunch launch) {
		try {
			return new TargetDiscoveryService(session, launch);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
 		}
		return null;
	}

	@Override
	protected IMIBackend createBackendGDBService(DsfSession session,
			ILaunchConfiguration lc) {
		// Supplies the custom backend that starts and talks to GDB.
		return new CRTGdbBackend(session, lc);
	}

}
