package com.fenvavio.utils.general;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * Named debug logs. A log writes to standard output while the platform debug option
 * "com.fenvavio.utils/debuglog/<name>" is "true".
 */
public class DebugLogging {

	private static final Map<String, DebugLogging> logs = new HashMap<String, DebugLogging>();

	private final String name;

	private DebugLogging(String name) {
		this.name = name;
	}

	public static synchronized DebugLogging getLog(String name) {
		return logs.computeIfAbsent(name, DebugLogging::new);
	}

	public boolean isLogging() {
		return Platform.getDebugBoolean("com.fenvavio.utils/debuglog/" + name); //$NON-NLS-1$
	}

	public void write(String text) {
		if (isLogging()) {
			System.out.print('[' + name + "] " + text); //$NON-NLS-1$
		}
	}
}
