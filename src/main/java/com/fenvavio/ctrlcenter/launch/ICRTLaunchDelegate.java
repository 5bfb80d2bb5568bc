package com.fenvavio.ctrlcenter.launch;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A launch delegate for the debug configurations of an MCU project.
 */
public interface ICRTLaunchDelegate {

	/**
	 * Fills a new launch configuration with the defaults for the project and its target.
	 */
	void initialiseWorkingCopy(ILaunchConfigurationWorkingCopy workingCopy, String projectName);
}
