// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.LaunchUtils: helpers reading a DSF-GDB launch configuration and GDB's version.
package org.eclipse.cdt.dsf.gdb.launching;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/** The first dotted number after "GNU gdb", past the parenthesized parts (vendor names). */
	private static final Pattern VERSION = Pattern.compile("GNU gdb[^\\d]*?(\\d+(\\.\\d+)+)"); //$NON-NLS-1$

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

	/**
	 * The version in GDB's "--version" text, e.g. "13.1" from "GNU gdb (Debian 13.1-3) 13.1", or ""
	 * when there is none.
	 */
	public static String getGDBVersionFromText(String versionOutput) {
		Matcher m = VERSION.matcher(versionOutput.replaceAll("\\([^)]*\\)", "")); //$NON-NLS-1$ //$NON-NLS-2$
		return m.find() ? m.group(1) : ""; //$NON-NLS-1$
	}

	/** Runs "<gdb> --version" and reads the version from what it writes. */
	public static String getGDBVersion(ILaunchConfiguration configuration) throws CoreException {
		String gdbPath = getGDBPath(configuration).toOSString();
		String output;
		Process process = null;
		try {
			process = ProcessFactory.getFactory().exec(new String[] { gdbPath, "--version" }, null); //$NON-NLS-1$
			try (InputStream in = process.getInputStream()) {
				output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED,
					"Error with command: " + gdbPath + " --version", e)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			if (process != null)
				process.destroy();
		}
		String version = getGDBVersionFromText(output);
		if (version.isEmpty())
			throw new DebugException(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, DebugException.REQUEST_FAILED,
					"Could not determine GDB version after sending: " + gdbPath + " --version, response: " + output, null)); //$NON-NLS-1$ //$NON-NLS-2$
		return version;
	}
}
