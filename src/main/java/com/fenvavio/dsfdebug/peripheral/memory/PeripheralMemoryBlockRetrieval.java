/*
 * Creates memory blocks for GDB sessions, with separate handling for peripheral contexts. A
 * peripheral instance context becomes a PeripheralMemoryBlockExtension tied to the memory context
 * found among its ancestors. Other peripheral types get the standard block at the peripheral's
 * address, resized to the peripheral's length. Other contexts, and address lookups that return
 * null, fall back to the standard lookup by expression.
 */
package com.fenvavio.dsfdebug.peripheral.memory;

import com.fenvavio.dsfdebug.dsf.services.StubInfoDatabase;
import com.fenvavio.dsfdebug.peripheral.model.IPeripheral;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralService;

import java.lang.reflect.Field;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.model.DsfMemoryBlock;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.gdb.internal.memory.GdbMemoryBlockRetrieval;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IMemoryBlockExtension;

public class PeripheralMemoryBlockRetrieval extends GdbMemoryBlockRetrieval {

	public PeripheralMemoryBlockRetrieval(String modelId, ILaunchConfiguration config, DsfSession session)
			throws DebugException {
		super(modelId, config, session);
	}

	@Override
	public IMemoryBlockExtension getExtendedMemoryBlock(String expression, Object context) throws DebugException {
		IMemoryBlockExtension memoryBlock = null;

		// Only peripheral contexts get special handling; any other context goes straight to the
		// standard lookup by expression below.
		if (context instanceof PeripheralService.PeripheralDMContext) {
			PeripheralService.PeripheralDMContext dmc = (PeripheralService.PeripheralDMContext) context;

			IMemory.IMemoryDMContext memoryDMContext = null;

			// The memory context is searched for among the ancestors of the adapted DM context; if
			// none is found, null is returned and the standard lookup is not tried.
			if (context instanceof IAdaptable) {
				IDMContext dmContext = ((IAdaptable) context).getAdapter(IDMContext.class);
				if (dmContext != null) {
					memoryDMContext = DMContexts.getAncestorOfType(dmContext, IMemory.IMemoryDMContext.class);
				}
			}

			if (memoryDMContext == null) {
				return null;
			}

			// A peripheral instance gets a register-based peripheral block. Other types map plain
			// memory at the peripheral's address.
			if (dmc.getInstanceType() == StubInfoDatabase.PERIPHERAL_INSTANCE) {
				memoryBlock = new PeripheralMemoryBlockExtension(this, memoryDMContext, getModelId(), dmc);
			} else {
				// The peripheral's address text serves as the expression for the standard block,
				// whose length the helper then overrides.
				memoryBlock = super_getExtendedMemoryBlock(dmc.getAddress(), context);
			}
		}
		// Reached for non-peripheral contexts, or when the standard lookup by address returned
		// null.
		if (memoryBlock == null) {
			memoryBlock = super_getExtendedMemoryBlock(expression, context);
		}
		return memoryBlock;
	}

	@Override
	public IMemoryBlock getMemoryBlock(long startAddr, long length) throws DebugException {
		// Blocks by plain start address and length are not provided here; this returns null.
		return null;
	}

	/**
	 * Standard lookup followed by a length override, applied when the context is an
	 * IPeripheralDMContext and the block is a DsfMemoryBlock.
	 */
	protected IMemoryBlockExtension super_getExtendedMemoryBlock(final String expression, final Object context)
			throws DebugException {
		IMemoryBlockExtension memoryBlock = super.getExtendedMemoryBlock(expression, context);

		// Try to limit the memory block size to the correct value.
		if (context instanceof IPeripheral.IPeripheralDMContext && memoryBlock instanceof DsfMemoryBlock) {
			IPeripheral.IPeripheralDMContext dmc = (IPeripheral.IPeripheralDMContext) context;
			try {
				// Sets DsfMemoryBlock's private fLength by reflection, so the name must match the
				// library's field, and any reflection failure leaves the standard length. The
				// length is cast to int, so values above Integer.MAX_VALUE wrap.
				Field lengthField = DsfMemoryBlock.class.getDeclaredField("fLength");
				lengthField.setAccessible(true);
				lengthField.set(memoryBlock, (int) dmc.getLength());
			} catch (SecurityException e) {
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return memoryBlock;
	}

	@Override
	public boolean supportsStorageRetrieval() {
		// Reports memory block retrieval as supported for this target.
		return true;
	}
}
