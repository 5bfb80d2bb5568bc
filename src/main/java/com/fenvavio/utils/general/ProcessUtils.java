package com.fenvavio.utils.general;

/**
 * Operating system processes.
 */
public class ProcessUtils {

	/**
	 * Kills the processes of this user whose image name is exeName (pkill -x, or taskkill on
	 * Windows) and waits for that to finish. Finding no such process is no error. Linux keeps only
	 * the first 15 characters of an image name, so only those are compared there.
	 */
	public static void killTask(String exeName) throws Exception {
		String name = (Utils.isLinux() && exeName.length() > 15) ? exeName.substring(0, 15) : exeName;
		ProcessBuilder pb = Utils.isWindows() ? new ProcessBuilder("taskkill", "/F", "/IM", name) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: new ProcessBuilder("pkill", "-x", name); //$NON-NLS-1$ //$NON-NLS-2$
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
