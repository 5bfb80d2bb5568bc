// Stand-in for Eclipse CDT's org.eclipse.cdt.utils.spawner.ProcessFactory: starts native processes (here through java.lang.Runtime).
package org.eclipse.cdt.utils.spawner;

import java.io.IOException;

public class ProcessFactory {

	private static final ProcessFactory fInstance = new ProcessFactory();

	public static ProcessFactory getFactory() {
		return fInstance;
	}

	/** Runs the command line, split at white space, with the environment (null: this process's). */
	public Process exec(String cmd, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(cmd, envp);
	}

	/** Runs the program and its arguments with the environment (null: this process's). */
	public Process exec(String[] cmdarray, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(cmdarray, envp);
	}
}
