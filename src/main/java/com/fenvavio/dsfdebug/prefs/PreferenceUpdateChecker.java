package com.fenvavio.dsfdebug.prefs;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Sets the defaults of this plug-in's preferences; the others default to false or "".
 */
public class PreferenceUpdateChecker {

	public void checkDefaults(IPreferenceStore store) {
		// Disassembly and registers
		store.setDefault("registerDisplayMethod", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		// Restart
		store.setDefault("useStandardRestartSequence", true); //$NON-NLS-1$
		// Stub messages (read through CRTDebugUtils)
		store.setDefault("displayAsyncErrors", true); //$NON-NLS-1$
		// Launch: GDB and the debug stub ${gdb.stub}
		store.setDefault("debuggerName", "gdb-multiarch"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("gdb.stub", "crt_emu_cm_redlink"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
