package com.fenvavio.dsfdebug.dsf.override;

import java.math.BigInteger;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.gdb.service.extensions.GDBDisassembly_HEAD;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Disassembly service that aligns opcode addresses to an even address.
 */
@SuppressWarnings("restriction")
public class CRTGDBDisassembly_HEAD extends GDBDisassembly_HEAD {
	public CRTGDBDisassembly_HEAD(DsfSession session) {
		super(session);
	}
	
	// clears the lowest address bit
	public void alignOpCodeAddress(IDisassembly.IDisassemblyDMContext context, BigInteger address, DataRequestMonitor<BigInteger> drm) {
		// ONE.not() has every bit set except bit 0, so the AND clears only the lowest bit: 0x1003
		// becomes 0x1002, and 0x1002 is unchanged.
		drm.done(address.and(BigInteger.ONE.not()));
	}
}
