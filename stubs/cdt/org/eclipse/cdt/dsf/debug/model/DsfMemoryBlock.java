// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock: a block of the target's memory for the Memory view, read and written through the session's memory service.
package org.eclipse.cdt.dsf.debug.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryChangedEvent;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.utils.Addr64;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Reads and writes through IMemory at each request (nothing is cached); when the target suspends or
 * the memory of its context is written, it tells the views (a CHANGE/CONTENT debug event).
 */
public class DsfMemoryBlock extends PlatformObject implements IMemoryBlockExtension {

	private final DsfMemoryBlockRetrieval fRetrieval;
	private final IMemoryDMContext fContext;
	private final String fModelId;
	private final String fExpression;
	private final BigInteger fBaseAddress;
	private final int fWordSize;
	private int fLength;
	private int fAddressSize;
	private final List<Object> fConnections = new ArrayList<>();

	DsfMemoryBlock(DsfMemoryBlockRetrieval retrieval, IMemoryDMContext context, String modelId, String expression, BigInteger address, int word_size,
			long length) {
		fRetrieval = retrieval;
		fContext = context;
		fModelId = modelId;
		fExpression = expression;
		fBaseAddress = address;
		fWordSize = word_size;
		fLength = (int) length;
		fRetrieval.getSession().addServiceEventListener(this, null);
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent e) {
		fireContentChanged();
	}

	@DsfServiceEventHandler
	public void eventDispatched(IMemoryChangedEvent e) {
		if (fContext.equals(e.getDMContext()))
			fireContentChanged();
	}

	private void fireContentChanged() {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.CHANGE, DebugEvent.CONTENT) });
	}

	@Override
	public String getModelIdentifier() {
		return fModelId;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return fRetrieval.getDebugTarget();
	}

	@Override
	public ILaunch getLaunch() {
		return fRetrieval.getLaunch();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(fRetrieval))
			return adapter.cast(fRetrieval);
		return super.getAdapter(adapter);
	}

	@Override
	public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		return fRetrieval;
	}

	@Override
	public String getExpression() {
		return fExpression;
	}

	@Override
	public BigInteger getBigBaseAddress() {
		return fBaseAddress;
	}

	@Override
	public long getStartAddress() {
		return fBaseAddress.longValue();
	}

	/** No bounds. */
	@Override
	public BigInteger getMemoryBlockStartAddress() {
		return null;
	}

	@Override
	public BigInteger getMemoryBlockEndAddress() {
		return null;
	}

	@Override
	public BigInteger getBigLength() {
		return BigInteger.valueOf(fLength);
	}

	@Override
	public long getLength() {
		return fLength;
	}

	@Override
	public int getAddressableSize() {
		return fWordSize;
	}

	/** The size of a pointer of the program, as GDB gives it. */
	@Override
	public synchronized int getAddressSize() throws DebugException {
		if (fAddressSize == 0)
			fAddressSize = Integer.parseInt(fRetrieval.evaluate(fContext, "sizeof (void *)").trim()); //$NON-NLS-1$
		return fAddressSize;
	}

	@Override
	public boolean supportBaseAddressModification() {
		return false;
	}

	@Override
	public void setBaseAddress(BigInteger address) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.NOT_SUPPORTED, "The base address is fixed", null)); //$NON-NLS-1$
	}

	@Override
	public boolean supportsChangeManagement() {
		// Gives false, so views mark no bytes as changed; CDT's DsfMemoryBlock gives true and
		// flags the bytes that differ from its previous read.
		return false;
	}

	@Override
	public boolean supportsValueModification() {
		return true;
	}

	@Override
	public byte[] getBytes() throws DebugException {
		// Reads the whole block through the memory service on every call. CDT's DsfMemoryBlock
		// keeps the bytes of its last read, and as an IMemoryBlockUpdatePolicyProvider it lets its
		// update policy decide when to read again. This class does not implement that interface,
		// so it cannot do this.
		MemoryByte[] memory = getBytesFromAddress(fBaseAddress, fLength);
		byte[] bytes = new byte[memory.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = memory[i].getValue();
		return bytes;
	}

	@Override
	public MemoryByte[] getBytesFromOffset(BigInteger unitOffset, long addressableUnits) throws DebugException {
		return getBytesFromAddress(fBaseAddress.add(unitOffset), addressableUnits);
	}

	@Override
	public MemoryByte[] getBytesFromAddress(final BigInteger address, final long units) throws DebugException {
		return fRetrieval.get(new Query<MemoryByte[]>() {
			@Override
			protected void execute(DataRequestMonitor<MemoryByte[]> rm) {
				fRetrieval.getService(IMemory.class).getMemory(fContext, new Addr64(address), 0, fWordSize, (int) units, rm);
			}
		});
	}

	@Override
	public void setValue(long offset, byte[] bytes) throws DebugException {
		setValue(BigInteger.valueOf(offset), bytes);
	}

	@Override
	public void setValue(final BigInteger offset, final byte[] bytes) throws DebugException {
		fRetrieval.get(new Query<Object>() {
			@Override
			protected void execute(DataRequestMonitor<Object> rm) {
				fRetrieval.getService(IMemory.class).setMemory(fContext, new Addr64(fBaseAddress), offset.longValue(), fWordSize, bytes.length / fWordSize, bytes, rm);
			}
		});
	}

	@Override
	public synchronized void connect(Object client) {
		if (!fConnections.contains(client))
			fConnections.add(client);
	}

	@Override
	public synchronized void disconnect(Object client) {
		fConnections.remove(client);
	}

	@Override
	public synchronized Object[] getConnections() {
		return fConnections.toArray();
	}

	@Override
	public void dispose() {
		fRetrieval.getSession().removeServiceEventListener(this);
	}
}
