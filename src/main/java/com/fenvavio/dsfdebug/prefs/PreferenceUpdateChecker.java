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
	}
}
