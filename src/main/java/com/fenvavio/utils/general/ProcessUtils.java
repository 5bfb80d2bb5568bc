package com.fenvavio.utils.general;

/**
 * Operating system processes.
 */
public class ProcessUtils {

	/**
	 * Kills the processes of this user whose image name is exeName (pkill -x, or taskkill on
	 * Windows) and waits for that to finish. Finding no such process is no error.
	 */
	public static void killTask(String exeName) throws Exception {
		ProcessBuilder pb = Utils.isWindows() ? new ProcessBuilder("taskkill", "/F", "/IM", exeName) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				: new ProcessBuilder("pkill", "-x", exeName); //$NON-NLS-1$ //$NON-NLS-2$
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
