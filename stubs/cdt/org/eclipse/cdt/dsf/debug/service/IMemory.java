// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.debug.service.IMemory: the memory service.
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.model.MemoryByte;

public interface IMemory extends IDsfService {

	public interface IMemoryDMContext extends IDMContext {
	}

	/** Memory was written at the given addresses. */
	public interface IMemoryChangedEvent extends IDMEvent<IMemoryDMContext> {
		IAddress[] getAddresses();
	}

	/** Reads word_count words of word_size bytes at address + offset. */
	void getMemory(IMemoryDMContext context, IAddress address, long offset, int word_size, int word_count, DataRequestMonitor<MemoryByte[]> drm);

	/** Writes word_count words of word_size bytes from buffer at address + offset. */
	void setMemory(IMemoryDMContext context, IAddress address, long offset, int word_size, int word_count, byte[] buffer, RequestMonitor rm);
}
