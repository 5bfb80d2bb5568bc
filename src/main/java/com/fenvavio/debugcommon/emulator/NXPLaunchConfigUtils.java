package com.fenvavio.debugcommon.emulator;

import com.fenvavio.config.database.TargetConfig;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Launch configuration helpers.
 */
public class NXPLaunchConfigUtils {

	/**
	 * Usage analytics of a debug action. This installation collects none, so nothing is sent.
	 */
	public static void doAnalytics(String action, String label, TargetConfig targetConfig, ILaunchConfiguration config,
			ILaunch launch, String[] details) {
	}
}
