// Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo: the managed build settings of a project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IConfiguration getDefaultConfiguration();
}
