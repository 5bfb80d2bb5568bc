package com.fenvavio.dsfdebug.register.mi;

import com.fenvavio.dsfdebug.register.model.ICRTRegisters;

import org.eclipse.cdt.dsf.mi.service.MIRegisters;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * The registers service of a CRT session: the MI registers service, of the type ICRTRegisters.
 */
public class CRTMIRegisters extends MIRegisters implements ICRTRegisters {

	public CRTMIRegisters(DsfSession session) {
		super(session);
	}
}
