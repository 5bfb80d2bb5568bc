/*
 * Exposes one peripheral instance as an Eclipse memory block whose content is the peripheral's
 * register set, read and written with CRT stub commands. The constructor looks up the session's
 * command control and factory, links the instance back to this block, reads the registers once
 * into a PeripheralRegisterGroup, and subscribes to DSF service events and platform debug events.
 * Memory changes in its context, target suspends and model-specific events from peripheral blocks
 * all schedule one background job, which rereads the registers into the group and fires a
 * content-change event. Register reads and writes run as DSF queries on the session executor and
 * block the caller until the reply arrives.
 */
package com.fenvavio.dsfdebug.peripheral.memory;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterDisplayPeripheralInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterModifyPeripheralInfo;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralService;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralInstance;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralPath;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralRegisterGroup;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.internal.provisional.model.IMemoryBlockUpdatePolicyProvider;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.MemoryByte;

public class PeripheralMemoryBlockExtension extends PlatformObject implements IPeripheralMemoryBlockExtension,
		IMemoryBlockUpdatePolicyProvider, IDebugEventSetListener {

	/**
	 * Null when the session's command factory is not a CRTCommandFactory, and again after dispose;
	 * the address and size getters read their text from it.
	 */
	private PeripheralInstance fInstance;
	private CRTCommandFactory fCommandFactory;
	private ICommandControl fCommandControl;
	private DsfMemoryBlockRetrieval fRetrieval;
	/**
	 * Memory context this block belongs to: every stub command targets it, and memory change
	 * events for other contexts are ignored.
	 */
	private IMemory.IMemoryDMContext fContext;
	/**
	 * The peripheral context's name, used as the block expression and matched in
	 * compareWithExpression.
	 */
	private String fExpression;
	private String fModelId;
	/**
	 * Register model built from the first read; it stays null when that read fails, and the
	 * refresh job then skips the update.
	 */
	private PeripheralRegisterGroup group;

	private ArrayList<Object> fConnections = new ArrayList<Object>();

	/**
	 * Background refresh job. A schedule call made while the job is already waiting has no effect,
	 * and one made while it runs queues a single rerun, so a burst of events causes a few reads
	 * rather than one per event.
	 */
	private SystemJob fUpdatePeripheralJob = new SystemJob(new String()) {

		@Override
		protected IStatus run(IProgressMonitor monitor) {

			try {
				// Blocks this worker thread until the stub command replies; a failed read skips
				// both the group update and the event.
				StubRegister[] peripheralRegisters = getPeripheralRegisters();
				if (group != null) {
					// The group's own disabled flag is passed back, so a refresh keeps that state.
					group.updateRegisters(group.isDisabled(), peripheralRegisters);
					// Fired as CHANGE with CONTENT detail rather than MODEL_SPECIFIC, so
					// handleDebugEvents does not schedule another refresh from it.
					DebugPlugin.getDefault().fireDebugEventSet(
							new DebugEvent[] { new DebugEvent(PeripheralMemoryBlockExtension.this,
									DebugEvent.CHANGE, DebugEvent.CONTENT) });
				}
			} catch (DebugException e) {
			} catch (Exception e) {
			}

			// OK is returned even when the read failed, so the job manager shows no error.
			return Status.OK_STATUS;
		}
	};

	public PeripheralMemoryBlockExtension(DsfMemoryBlockRetrieval fRetrieval, IMemory.IMemoryDMContext fContext, String fModelId,
			PeripheralService.PeripheralDMContext context) {
		this.fRetrieval = fRetrieval;
		this.fContext = fContext;
		this.fExpression = context.getName();
		this.fModelId = fModelId;

		// The tracker only lasts for the service lookups and is disposed right after them.
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fRetrieval.getSession().getId());

		fCommandControl = tracker.getService(ICommandControl.class);
		IMICommandControl miControl = tracker.getService(IMICommandControl.class);
		tracker.dispose();
		CommandFactory commandFactory = miControl.getCommandFactory();
		// fInstance is only set with a CRTCommandFactory. Otherwise fInstance stays null, no group
		// is built and the error below names the expression.
		if (commandFactory instanceof CRTCommandFactory) {
			fCommandFactory = (CRTCommandFactory) commandFactory;
			fInstance = context.getPeripheralInstance();
			// Lets the instance reach this block; dispose later disposes the instance as well.
			fInstance.setMemoryBlock(this);
		}

		// Performs the first register read synchronously, so construction blocks until the stub
		// command replies or fails.
		createPeripheralGroup();

		if (group == null) {
			Activator.getDefault().reportError(String.format("Error: No registers found for %s", fExpression));
		}

		// Subscribing after the first read means event-driven refreshes start with the group
		// already set.
		addDebugEventListeners();
	}

	private void addDebugEventListeners() {
		try {
			// DSF session listener changes are made on the session executor, so the add is posted
			// there; if the executor rejects it, the service listener is skipped and only the
			// platform debug listener is added.
			fRetrieval.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// A null filter delivers every service event; the two annotated
					// eventDispatched methods pick the event types that are handled.
					fRetrieval.getSession().addServiceEventListener(PeripheralMemoryBlockExtension.this, null);
				}
			});
		} catch (RejectedExecutionException e) {
		}

		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	public void clearCache() {
	}

	/**
	 * Whether this is the block of that peripheral.
	 */
	public boolean compareWithExpression(PeripheralService.PeripheralDMContext context) {
		// Exact, case-sensitive comparison of names.
		return fExpression.equals(context.getName());
	}

	public void connect(Object client) {
	}

	public void disconnect(Object client) {
	}

	/**
	 * After dispose, isCurrentlyEditable returns false and the block is no longer used for
	 * register reads or writes.
	 */
	public void dispose() throws DebugException {
		// Unsubscribes first so handlers stop scheduling refreshes; the service listener removal
		// is posted to the executor and may finish later.
		removeDebugEventListeners();
		fCommandControl = null;
		fCommandFactory = null;
		if (fInstance != null) {
			fInstance.dispose();
			fInstance = null;
		}
		fContext = null;
		fExpression = null;

		if (group != null) {
			group.dispose();
			group = null;
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(IMemory.IMemoryChangedEvent event) {
		if (!event.getDMContext().equals(fContext)) {
			return;
		}
		IAddress[] addrs = event.getAddresses();
		for (int i = 0; i < addrs.length; i++) {
			handleMemoryChange(addrs[i].getValue());
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(IRunControl.ISuspendedDMEvent event) {
		// Any suspend in the session triggers a refresh; handleMemoryChange does not use the
		// address argument.
		handleMemoryChange(BigInteger.ZERO);
	}

	public int getAddressableSize() throws DebugException {
		// One byte per addressable unit.
		return 1;
	}

	public int getAddressSize() throws DebugException {
		// Addresses are four bytes wide.
		return 4;
	}

	public BigInteger getBigBaseAddress() throws DebugException {
		// Parsed from the instance's address text: "0x40000000" gives 1073741824 and "1024" gives
		// 1024.
		return newBigInteger(fInstance.getAddressText());
	}

	public BigInteger getBigLength() throws DebugException {
		// The size text is parsed the same way, so "0x400" gives 1024.
		return newBigInteger(fInstance.getSizeText());
	}

	public byte[] getBytes() throws DebugException {
		return null;
	}

	public MemoryByte[] getBytesFromAddress(BigInteger address, long units) throws DebugException {
		// units is cast to int, so it must fit in an int; each returned byte has value 0 and no
		// flags set.
		MemoryByte[] mbs = new MemoryByte[(int) units];
		for (int i = 0; i < mbs.length; i++) {
			mbs[i] = new MemoryByte((byte) 0, (byte) 0);
		}
		return mbs;
	}

	public MemoryByte[] getBytesFromOffset(BigInteger offset, long units) throws DebugException {
		// Same zero-filled result as getBytesFromAddress; the offset is not used.
		MemoryByte[] mbs = new MemoryByte[(int) units];
		for (int i = 0; i < mbs.length; i++) {
			mbs[i] = new MemoryByte((byte) 0, (byte) 0);
		}
		return mbs;
	}

	public Object[] getConnections() {
		return fConnections.toArray();
	}

	public IDebugTarget getDebugTarget() {
		return fRetrieval.getDebugTarget();
	}

	public String getExpression() {
		return fExpression;
	}

	public ILaunch getLaunch() {
		return fRetrieval.getLaunch();
	}

	public long getLength() {
		// Only a DebugException maps to 0; a malformed size text still throws
		// NumberFormatException, and longValue keeps the low 64 bits.
		try {
			return getBigLength().longValue();
		} catch (DebugException e) {
		}
		return 0;
	}

	public BigInteger getMemoryBlockEndAddress() throws DebugException {
		// Start plus size, one past the last byte: address 0x40000000 with size 0x400 ends at
		// 0x40000400.
		return newBigInteger(fInstance.getAddressText()).add(newBigInteger(fInstance.getSizeText()));
	}

	public IMemoryBlockRetrieval getMemoryBlockRetrieval() {
		return fRetrieval;
	}

	public BigInteger getMemoryBlockStartAddress() throws DebugException {
		return newBigInteger(fInstance.getAddressText());
	}

	public String getModelIdentifier() {
		return fModelId;
	}

	private void createPeripheralGroup() {
		try {
			// With fInstance null this call fails before any read, and the catch below leaves
			// group null.
			group = new PeripheralRegisterGroup(this, fInstance, fInstance.getDerivedPeripheral(),
					getPeripheralRegisters());
		} catch (DebugException e) {
			// Failures are reported through the activator but not rethrown, so construction
			// continues.
			Activator.getDefault().reportException(e);
		} catch (Exception e) {
			Activator.getDefault().reportException(e);
		}
	}

	public PeripheralInstance getPeripheralInstance() {
		return fInstance;
	}

	public PeripheralRegisterGroup getPeripheralRegisterGroup() {
		return group;
	}

	/**
	 * Reads the whole register set of this instance, addressed by its ID, through a DSF Query
	 * whose execute runs on the session executor.
	 */
	public StubRegister[] getPeripheralRegisters() throws DebugException {

		Query<StubRegister[]> query = new Query<StubRegister[]>() {

			@Override
			protected void execute(final DataRequestMonitor<StubRegister[]> drm) {
				final String id = fInstance.getID();

				fCommandControl.queueCommand(fCommandFactory.createStubRegisterDisplayPeripheral(
						fContext, id), new DataRequestMonitor<StubRegisterDisplayPeripheralInfo>(fRetrieval
						.getExecutor(), drm) {
					@Override
					protected void handleSuccess() {
						// Only success sets the data; a command error passes from this monitor to
						// drm, its parent, and comes out of get as an ExecutionException.
						drm.setData(getData().getResult());
						drm.done();
					}
				});
			}
		};
		// Posts the query, then blocks this thread in get until the monitor is done.
		fRetrieval.getExecutor().execute(query);
		try {
			return query.get();
		} catch (InterruptedException e) {
			// Both kinds of wait failure become an INTERNAL_ERROR DebugException that carries the
			// cause.
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", DebugException.INTERNAL_ERROR,
					"Error reading memory block (InterruptedException)", e));
		} catch (ExecutionException e) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", DebugException.INTERNAL_ERROR,
					"Error reading memory block (ExecutionException)", e));
		}
	}

	/**
	 * Reads the registers under one path instead of the whole instance. getFields picks the path
	 * form that PeripheralPath.toPath builds, and force is passed unchanged to the command; the
	 * blocking and error handling match the whole-instance read.
	 */
	public StubRegister[] getPeripheralRegisters(final PeripheralPath path, final boolean getFields, final boolean force)
			throws DebugException {

		Query<StubRegister[]> query = new Query<StubRegister[]>() {

			@Override
			protected void execute(final DataRequestMonitor<StubRegister[]> drm) {

				fCommandControl.queueCommand(
						fCommandFactory.createStubRegisterDisplayPeripheral(fContext, path.toPath(getFields), force),
						new DataRequestMonitor<StubRegisterDisplayPeripheralInfo>(fRetrieval.getExecutor(), drm) {
							@Override
							protected void handleSuccess() {
								drm.setData(getData().getResult());
								drm.done();
							}
						});
			}
		};
		fRetrieval.getExecutor().execute(query);
		try {
			return query.get();
		} catch (InterruptedException e) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", DebugException.INTERNAL_ERROR,
					"Error reading memory block (InterruptedException)", e));
		} catch (ExecutionException e) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", DebugException.INTERNAL_ERROR,
					"Error reading memory block (ExecutionException)", e));
		}
	}

	public long getStartAddress() {
		return 0;
	}

	public String[] getUpdatePolicies() {
		return null;
	}

	public String getUpdatePolicy() {
		return null;
	}

	public String getUpdatePolicyDescription(String updatePolicyId) {
		return null;
	}

	/**
	 * Receives every platform debug event set; only MODEL_SPECIFIC events whose source is a
	 * peripheral block, this one or another, schedule a refresh.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		for (int i = 0; i < events.length; i++) {
			if (events[i].getKind() != DebugEvent.MODEL_SPECIFIC) {
				continue;
			}
			if (events[i].getSource() instanceof PeripheralMemoryBlockExtension) {
				updatePeripheralRegisters();
			}
		}
	}

	/**
	 * The address is not used: any change rereads the whole peripheral.
	 */
	public void handleMemoryChange(BigInteger address) {
		updatePeripheralRegisters();
	}

	private BigInteger newBigInteger(String number) {
		// Decimal unless the text starts with 0x or 0X: "0x1F" and "31" both give 31, while text
		// such as "-0x10" fails as decimal and throws NumberFormatException.
		int radix = 10;
		if (number.startsWith("0x") || number.startsWith("0X")) {
			radix = 16;
			number = number.substring(2);
		}
		return new BigInteger(number, radix);
	}

	private void removeDebugEventListeners() {
		// The platform listener is removed at once, while the DSF listener removal is posted to
		// the session executor.
		DebugPlugin.getDefault().removeDebugEventListener(this);
		try {
			fRetrieval.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					fRetrieval.getSession().removeServiceEventListener(PeripheralMemoryBlockExtension.this);
				}
			});
		} catch (RejectedExecutionException e) {
			return;
		}
	}

	public void setBaseAddress(BigInteger address) throws DebugException {
	}

	/**
	 * Writes newValue to the register at path and returns the register set from the modify
	 * command's reply, with the same blocking and error handling as the reads.
	 */
	public StubRegister[] setPeripheralRegister(final PeripheralPath path, final String newValue) throws DebugException {
		Query<StubRegister[]> query = new Query<StubRegister[]>() {

			@Override
			protected void execute(final DataRequestMonitor<StubRegister[]> drm) {

				fCommandControl.queueCommand(
						fCommandFactory.createStubRegisterModifyPeripheral(fContext, path.toPath(), newValue),
						new DataRequestMonitor<StubRegisterModifyPeripheralInfo>(fRetrieval.getExecutor(), drm) {
							@Override
							protected void handleSuccess() {
								drm.setData(getData().getResult());
								drm.done();
							}
						});
			}
		};
		fRetrieval.getExecutor().execute(query);
		try {
			return query.get();
		} catch (InterruptedException e) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", DebugException.INTERNAL_ERROR,
					"Error reading memory block (InterruptedException)", e));
		} catch (ExecutionException e) {
			throw new DebugException(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", DebugException.INTERNAL_ERROR,
					"Error reading memory block (ExecutionException)", e));
		}
	}

	public void setUpdatePolicy(String updatePolicyId) {
	}

	public void setValue(BigInteger offset, byte[] bytes) throws DebugException {
	}

	public void setValue(long offset, byte[] bytes) throws DebugException {
	}

	/**
	 * Registers can be written while the block is connected to its session.
	 */
	public boolean isCurrentlyEditable() {
		return fCommandControl != null;
	}

	public boolean supportBaseAddressModification() throws DebugException {
		return false;
	}

	public boolean supportsChangeManagement() {
		return false;
	}

	public boolean supportsValueModification() {
		return false;
	}

	@Override
	public String toString() {
		StringBuilder strbld = new StringBuilder();
		// Prints the instance ID followed by its address text in parentheses.
		if (fInstance != null) {
			strbld.append(fInstance.getID());
			strbld.append("("); //$NON-NLS-1$
			strbld.append(fInstance.getAddressText());
			strbld.append(")"); //$NON-NLS-1$
		} else {
			strbld.append("fInstance is null"); //$NON-NLS-1$
		}
		return strbld.toString();
	}

	public void updatePeripheralRegisters() {
		// Returns at once; the read and the change event happen later on a worker thread.
		fUpdatePeripheralJob.schedule();
	}

	/**
	 * System jobs are hidden from the progress views.
	 */
	private abstract class SystemJob extends Job {
		public SystemJob(String name) {
			super(name);
			setSystem(true);
		}
	}
}
