// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.MIMemory: the memory service, reading and writing the target's memory through GDB.
package org.eclipse.cdt.dsf.mi.service;

import java.math.BigInteger;
import java.util.Hashtable;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.MemoryByte;
import org.osgi.framework.BundleContext;

/**
 * Reads with -data-read-memory-bytes and writes with -data-write-memory-bytes, caching nothing;
 * after a write it dispatches an IMemoryChangedEvent with the address of each word written.
 */
public class MIMemory extends AbstractDsfService implements IMemory {

	private static class MemoryChangedEvent extends AbstractDMEvent<IMemoryDMContext> implements IMemoryChangedEvent {
		private final IAddress[] fAddresses;

		MemoryChangedEvent(IMemoryDMContext context, IAddress[] addresses) {
			super(context);
			fAddresses = addresses;
		}

		@Override
		public IAddress[] getAddresses() {
			return fAddresses;
		}
	}

	private IMICommandControl fCommandControl;

	public MIMemory(DsfSession session) {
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
				fCommandControl = getServicesTracker().getService(IMICommandControl.class);
				if (fCommandControl == null)
					rm.setStatus(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No MI command control in session " + getSession().getId())); //$NON-NLS-1$
				else
					register(new String[] { IMemory.class.getName(), MIMemory.class.getName() }, new Hashtable<String, String>());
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
	public void getMemory(IMemoryDMContext context, IAddress address, long offset, int word_size, int word_count, final DataRequestMonitor<MemoryByte[]> drm) {
		// Neither word_size nor word_count is checked here; CDT's MIMemory fails the request when
		// the word size is below 1 or the word count is negative.
		fCommandControl.queueCommand(
				fCommandControl.getCommandFactory().createMIDataReadMemoryBytes(context, "0x" + address.getValue().toString(16), offset * word_size, word_count * word_size), //$NON-NLS-1$
				new DataRequestMonitor<MIDataReadMemoryBytesInfo>(getExecutor(), drm) {
					@Override
					protected void handleSuccess() {
						drm.done(getData().getMIMemoryBlock());
					}
				});
	}

	@Override
	public void setMemory(final IMemoryDMContext context, final IAddress address, final long offset, final int word_size, final int word_count, byte[] buffer,
			final RequestMonitor rm) {
		byte[] contents = new byte[word_count * word_size];
		// A buffer shorter than word_count * word_size is padded with zero bytes, and a longer one
		// is cut. CDT's MIMemory instead fails the request when the buffer is too short.
		System.arraycopy(buffer, 0, contents, 0, Math.min(buffer.length, contents.length));
		Addr64 start = new Addr64(address.getValue().add(BigInteger.valueOf(offset * word_size)));
		fCommandControl.queueCommand(fCommandControl.getCommandFactory().createMIDataWriteMemoryBytes(context, start.toString(), contents),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						IAddress[] addresses = new IAddress[word_count];
						for (int i = 0; i < word_count; i++)
							addresses[i] = new Addr64(start.getValue().add(BigInteger.valueOf((long) i * word_size)));
						getSession().dispatchEvent(new MemoryChangedEvent(context, addresses), getProperties());
						rm.done();
					}
				});
	}
}
