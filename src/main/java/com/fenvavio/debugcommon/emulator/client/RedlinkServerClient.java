package com.fenvavio.debugcommon.emulator.client;

import com.fenvavio.utils.general.Utils;

/**
 * The client side of the probe server.
 */
public class RedlinkServerClient {

	/** Image name of the probe server program: the debug stub, which serves the probe itself. */
	public static final String REDLINK_SERVER_EXE = "crt_emu_cm_redlink" + Utils.getExeExtension(); //$NON-NLS-1$
}
