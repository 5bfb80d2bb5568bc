package com.fenvavio.dsfdebug.peripheral.memory;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralPath;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;

/**
 * A memory block of a peripheral, read and written through the debug stub's register commands.
 */
public interface IPeripheralMemoryBlockExtension extends IMemoryBlockExtension {

	/** The registers (and, with getFields, their fields) at the path; force bypasses the stub's cache */
	StubRegister[] getPeripheralRegisters(PeripheralPath path, boolean getFields, boolean force) throws DebugException;

	/** Writes the register or field at the path and gives it as the stub then shows it */
	StubRegister[] setPeripheralRegister(PeripheralPath path, String value) throws DebugException;

	/** Whether registers may be written now */
	boolean isCurrentlyEditable();
}
