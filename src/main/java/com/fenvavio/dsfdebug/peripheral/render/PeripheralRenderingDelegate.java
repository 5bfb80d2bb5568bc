package com.fenvavio.dsfdebug.peripheral.render;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingTypeDelegate;

/**
 * Rendering type delegate that creates peripheral renderings for the memory view.
 */
public class PeripheralRenderingDelegate implements IMemoryRenderingTypeDelegate {

	@Override
	public IMemoryRendering createRendering(final String id) throws CoreException {
		// Each call creates a new rendering for the given rendering type id.
		return new PeripheralRendering(id);
	}
}
