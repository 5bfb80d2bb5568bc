/*
 * Reads a block of target memory with one MI command, choosing the bytes form or the word form by
 * the flag that MIMemory holds. That flag, the command cache and the command factory are private
 * MIMemory fields, so the three getters fetch them through ReflectionUtils on every call.
 * readMemoryBlock builds the command, wraps drm in a monitor that copies the parsed block into it,
 * and runs the command through MIMemory's command cache.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.utils.general.ReflectionUtils;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.CommandCache;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.extensions.GDBMemory_HEAD;
import org.eclipse.cdt.dsf.mi.service.MIMemory;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.MemoryByte;

/**
 * Memory service that reads a memory block with a single command, either
 * createMIDataReadMemoryBytes or createMIDataReadMemory, depending on what MIMemory supports.
 * The private MIMemory fields are read through reflection.
 */
@SuppressWarnings("restriction")
public class CRTGDBMemory_HEAD extends GDBMemory_HEAD {
	public CRTGDBMemory_HEAD(DsfSession session) {
		super(session);
	}
	
	private boolean getDataReadMemoryBytes() {
		return (Boolean) ReflectionUtils.getField(MIMemory.class, this, "fDataReadMemoryBytes");
	}

	private CommandCache getCommandCache() {
		return (CommandCache) ReflectionUtils.getField(MIMemory.class, this, "fCommandCache");
	}

	private CommandFactory getCommandFactory() {
		return (CommandFactory) ReflectionUtils.getField(MIMemory.class, this, "fCommandFactory");
	}
	
    protected void readMemoryBlock(IDMContext dmc, final IAddress address, long offset, final int word_size, final int count,
      final DataRequestMonitor<MemoryByte[]> drm) {

    	ICommand command = null;
    	DataRequestMonitor monitor = null;
    	if (getDataReadMemoryBytes()) {
    		// This command counts bytes, so offset and count are scaled from words: offset 2,
    		// word_size 4 and count 8 read 32 bytes starting 8 bytes past address.
    		command = getCommandFactory().createMIDataReadMemoryBytes(dmc, address.toString(), offset * word_size, count * word_size);
    		monitor = new DataRequestMonitor<MIDataReadMemoryBytesInfo>(getExecutor(), drm) {
    			@Override
    			protected void handleSuccess() {
    				// On failure the DataRequestMonitor passes its error status to its parent drm,
    				// so only success is handled here.
    				drm.setData(getData().getMIMemoryBlock());
    				drm.done();
    			}
    		};
    	}
    	else {
    		// one row of count words
    		int nb_cols = count;
    		Character asChar = null;
    		// Unlike the bytes branch, offset stays in words here and word_size is passed as the
    		// unit size.
    		command = getCommandFactory().createMIDataReadMemory(dmc, offset, address.toString(), 0, word_size, 1, nb_cols, asChar);
            monitor = new DataRequestMonitor<MIDataReadMemoryInfo>(getExecutor(), drm) {
                @Override
                protected void handleSuccess() {
					drm.setData(getData().getMIMemoryBlock());
					drm.done();
                }
            };
    	}
    	
        // Both branches produce the same MemoryByte array in drm, so callers cannot tell which
        // command ran.
        getCommandCache().execute(command, monitor);
    }
}
