// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.MIDisassembly: the disassembly service, answered by GDB's -data-disassemble.
package org.eclipse.cdt.dsf.mi.service;

import java.math.BigInteger;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/** The commands come from the session control's CommandFactory, so a factory subclass decides them. */
public class MIDisassembly extends AbstractDsfService implements IDisassembly {

	private IMICommandControl fConnection;

	public MIDisassembly(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(IMICommandControl.class);
				if (fConnection == null) {
					rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No MI command control in session " + getSession().getId())); //$NON-NLS-1$
				} else {
					register(new String[] { IDisassembly.class.getName(), MIDisassembly.class.getName() }, new Hashtable<String, String>());
				}
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		super.shutdown(rm);
	}

	@Override
	public void getInstructions(IDisassemblyDMContext context, BigInteger startAddress, BigInteger endAddress, DataRequestMonitor<IInstruction[]> drm) {
		disassemble(fConnection.getCommandFactory().createMIDataDisassemble(context, address(startAddress), address(endAddress), false), false, drm);
	}

	@Override
	public void getInstructions(IDisassemblyDMContext context, String filename, int linenum, int lines, DataRequestMonitor<IInstruction[]> drm) {
		disassemble(fConnection.getCommandFactory().createMIDataDisassemble(context, filename, linenum, lines, false), false, drm);
	}

	@Override
	public void getMixedInstructions(IDisassemblyDMContext context, BigInteger startAddress, BigInteger endAddress, DataRequestMonitor<IMixedInstruction[]> drm) {
		disassemble(fConnection.getCommandFactory().createMIDataDisassemble(context, address(startAddress), address(endAddress), true), true, drm);
	}

	@Override
	public void getMixedInstructions(IDisassemblyDMContext context, String filename, int linenum, int lines, DataRequestMonitor<IMixedInstruction[]> drm) {
		disassemble(fConnection.getCommandFactory().createMIDataDisassemble(context, filename, linenum, lines, true), true, drm);
	}

	/**
	 * A null address throws a NullPointerException here. CDT's service uses $pc for a missing
	 * start and $pc + 100 for a missing end.
	 */
	private static String address(BigInteger address) {
		return "0x" + address.toString(16); //$NON-NLS-1$
	}

	private <V> void disassemble(ICommand<MIDataDisassembleInfo> command, final boolean mixed, final DataRequestMonitor<V> drm) {
		fConnection.queueCommand(command, new DataRequestMonitor<MIDataDisassembleInfo>(getExecutor(), drm) {
			@SuppressWarnings("unchecked")
			@Override
			protected void handleSuccess() {
				drm.setData((V) (mixed ? getData().getMIMixedCode() : getData().getMIAssemblyCode()));
				drm.done();
			}
		});
	}
}
