// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.launching.LaunchMessages: the texts of DSF-GDB's launching (here the one the project uses).
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;

public class LaunchMessages {

	private static final Map<String, String> fgMessages = Map.of(
			"CoreFileLaunchDelegate.No_Shell_available_in_Launch", "No shell available in Launch"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The text of the key, or "!key!" for an unknown key. */
	public static String getString(String key) {
		String message = fgMessages.get(key);
		return message != null ? message : '!' + key + '!';
	}
}
