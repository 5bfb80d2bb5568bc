// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.LaunchUtils: helpers reading a DSF-GDB launch configuration.
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/** The GDB of the configuration, with its variables resolved. */
	public static IPath getGDBPath(ILaunchConfiguration configuration) {
		String name = IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT;
		try {
			name = configuration.getAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, name);
			name = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(name, false);
		} catch (CoreException e) {
			// the default or the unresolved name
		}
		return new Path(name);
	}
}
