package com.fenvavio.dsfdebug.prefs;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Sets the defaults of this plug-in's preferences.
 */
public class PreferenceUpdateChecker {

	public void checkDefaults(IPreferenceStore store) {
		// Peripheral view
		store.setDefault("workaroundForMantis1690", false); //$NON-NLS-1$
		store.setDefault("periphFormatToWidth", false); //$NON-NLS-1$
		// Disassembly and registers
		store.setDefault("dontForceOpcodes", false); //$NON-NLS-1$
		store.setDefault("registerDisplayMethod", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		// Restart
		store.setDefault("useStandardRestartSequence", true); //$NON-NLS-1$
		// Stub messages (read through CRTDebugUtils)
		store.setDefault("streamAll", false); //$NON-NLS-1$
		store.setDefault("showExtended", false); //$NON-NLS-1$
		store.setDefault("displayConsole", false); //$NON-NLS-1$
		store.setDefault("showProgressInLog", false); //$NON-NLS-1$
		store.setDefault("displayAsyncErrors", true); //$NON-NLS-1$
		store.setDefault("warningAsNote", false); //$NON-NLS-1$
		// Launch: GDB, its command file, semihosting override, and the debug stub ${gdb.stub}
		store.setDefault("debuggerName", "gdb-multiarch"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("debuggerInit", ""); //$NON-NLS-1$ //$NON-NLS-2$
		store.setDefault("overrideSemihosting", false); //$NON-NLS-1$
		store.setDefault("semihostingState", false); //$NON-NLS-1$
		store.setDefault("gdb.stub", "crt_emu_cm_redlink"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
