package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;

/**
 * The kinds of debug probe this installation can debug with.
 */
public class EmulatorsDB {

	/** The probes of the debug stub crt_emu_cm_redlink. */
	private static final IEmuProbeHandler REDLINK = () -> "Redlink"; //$NON-NLS-1$

	public static IEmuProbeHandler[] getHandlers() {
		return new IEmuProbeHandler[] { REDLINK };
	}
}
