package com.fenvavio.utils.general;

import java.util.Map;

/**
 * Running external commands.
 */
public class RunCommand {

	/**
	 * The environment as "name=value" strings, as Runtime.exec takes it.
	 */
	public static String[] buildEnvpFromMap(Map<String, String> env) {
		String[] envp = new String[env.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : env.entrySet()) {
			envp[i++] = entry.getKey() + '=' + entry.getValue();
		}
		return envp;
	}
}
