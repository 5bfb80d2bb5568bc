// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory: creates the services of a GDB session for the GDB version.
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl_7_2;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIDisassembly;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.mi.service.MIRegisters;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * createService dispatches on the service interface to the create... hooks; the backend and the
 * command control take the launch configuration from the optional arguments. Run control is
 * all-stop only.
 */
public class GdbDebugServicesFactory implements IDsfDebugServicesFactory {

	private final String fVersion;

	public GdbDebugServicesFactory(String version) {
		fVersion = version;
	}

	public String getVersion() {
		return fVersion;
	}

	/**
	 * Compares the GDB version with the given one, number by number ("7.10" is after "7.2"; a missing
	 * or unreadable number counts as 0): negative when GDB's is the older.
	 */
	protected int compareVersionWith(String version) {
		String[] mine = fVersion.split("\\."); //$NON-NLS-1$
		String[] other = version.split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(mine.length, other.length); i++) {
			int diff = Integer.compare(number(mine, i), number(other, i));
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		if (IMIBackend.class.isAssignableFrom(clazz) || ICommandControl.class.isAssignableFrom(clazz)) {
			for (Object arg : optionalArguments)
				if (arg instanceof ILaunchConfiguration)
					return (V) (IMIBackend.class.isAssignableFrom(clazz) ? createBackendGDBService(session, (ILaunchConfiguration) arg)
							: createCommandControl(session, (ILaunchConfiguration) arg));
		} else if (IProcesses.class.isAssignableFrom(clazz)) {
			return (V) createProcessesService(session);
		} else if (IRunControl.class.isAssignableFrom(clazz)) {
			return (V) createRunControlService(session);
		} else if (IMemory.class.isAssignableFrom(clazz)) {
			return (V) createMemoryService(session);
		} else if (IRegisters.class.isAssignableFrom(clazz)) {
			return (V) createRegistersService(session);
		} else if (IDisassembly.class.isAssignableFrom(clazz)) {
			return (V) createDisassemblyService(session);
		} else if (MIBreakpointsManager.class.isAssignableFrom(clazz)) {
			return (V) createBreakpointManagerService(session);
		}
		return null;
	}

	protected IMIBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
		return new GDBBackend(session, lc);
	}

	protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		if (compareVersionWith("7.2") >= 0) //$NON-NLS-1$
			return new GDBControl_7_2(session, config, new CommandFactory());
		return new GDBControl(session, config, new CommandFactory());
	}

	protected IProcesses createProcessesService(DsfSession session) {
		if (compareVersionWith("7.2") >= 0) //$NON-NLS-1$
			return new GDBProcesses_7_2(session);
		if (compareVersionWith("7.1") >= 0) //$NON-NLS-1$
			return new GDBProcesses_7_1(session);
		if (compareVersionWith("7.0") >= 0) //$NON-NLS-1$
			return new GDBProcesses_7_0(session);
		return new GDBProcesses(session);
	}

	protected IRunControl createRunControlService(DsfSession session) {
		// Always the all-stop GDBRunControl_7_0, whatever the GDB version or launch settings;
		// CDT's factory instead chooses the run control by GDB version and gives
		// GDBRunControl_7_0_NS when the launch asks for non-stop mode.
		return new GDBRunControl_7_0(session);
	}

	protected IMemory createMemoryService(DsfSession session) {
		return new MIMemory(session);
	}

	protected IRegisters createRegistersService(DsfSession session) {
		return new MIRegisters(session);
	}

	protected IDisassembly createDisassemblyService(DsfSession session) {
		return new MIDisassembly(session);
	}

	protected MIBreakpointsManager createBreakpointManagerService(DsfSession session) {
		return new MIBreakpointsManager(session);
	}
}
