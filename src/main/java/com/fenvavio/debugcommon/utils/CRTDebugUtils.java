package com.fenvavio.debugcommon.utils;

import org.eclipse.core.runtime.Platform;

/**
 * The debug settings, read from the preferences of com.fenvavio.dsfdebug (instance scope, then
 * the defaults that its PreferenceUpdateChecker sets).
 */
public class CRTDebugUtils {

	public static final String PREFERENCES = "com.fenvavio.dsfdebug"; //$NON-NLS-1$

	public static final String STREAM_ALL = "streamAll"; //$NON-NLS-1$
	public static final String SHOW_EXTENDED = "showExtended"; //$NON-NLS-1$
	public static final String DISPLAY_CONSOLE = "displayConsole"; //$NON-NLS-1$
	public static final String SHOW_PROGRESS_IN_LOG = "showProgressInLog"; //$NON-NLS-1$
	public static final String DISPLAY_ASYNC_ERRORS = "displayAsyncErrors"; //$NON-NLS-1$
	public static final String WARNING_AS_NOTE = "warningAsNote"; //$NON-NLS-1$
	public static final String DEBUGGER_NAME = "debuggerName"; //$NON-NLS-1$
	public static final String DEBUGGER_INIT = "debuggerInit"; //$NON-NLS-1$
	public static final String OVERRIDE_SEMIHOSTING = "overrideSemihosting"; //$NON-NLS-1$
	public static final String SEMIHOSTING_STATE = "semihostingState"; //$NON-NLS-1$
	/** The debug stub that ${gdb.stub} names: a program on the PATH, or a full path. */
	public static final String GDB_STUB = "gdb.stub"; //$NON-NLS-1$

	private static boolean getBoolean(String key) {
		return Platform.getPreferencesService().getBoolean(PREFERENCES, key, false, null);
	}

	static String getString(String key) {
		return Platform.getPreferencesService().getString(PREFERENCES, key, "", null); //$NON-NLS-1$
	}

	/** Every stub message goes to the console. */
	public static boolean getStreamAll() {
		return getBoolean(STREAM_ALL);
	}

	/** Extended status messages go to the status line. */
	public static boolean getShowExtended() {
		return getBoolean(SHOW_EXTENDED);
	}

	/** The Console view is shown whenever stub messages are checked for errors. */
	public static boolean getDisplayConsole() {
		return getBoolean(DISPLAY_CONSOLE);
	}

	/** Progress messages go to the console. */
	public static boolean getShowProgressInLog() {
		return getBoolean(SHOW_PROGRESS_IN_LOG);
	}

	/** Errors the stub reports on its own are shown in an error dialog. */
	public static boolean getDisplayAsyncErrors() {
		return getBoolean(DISPLAY_ASYNC_ERRORS);
	}

	/** Warnings are shown as notes. */
	public static boolean getWarningAsNote() {
		return getBoolean(WARNING_AS_NOTE);
	}

	/** The GDB program of a new launch configuration. */
	public static String getDebuggerName() {
		return getString(DEBUGGER_NAME);
	}

	/** The GDB command file of a new launch configuration. */
	public static String getDebuggerInit() {
		return getString(DEBUGGER_INIT);
	}

	/** The semihosting state below holds for every launch, whatever its script says. */
	public static boolean getOverrideSemihosting() {
		return getBoolean(OVERRIDE_SEMIHOSTING);
	}

	public static boolean getSemihostingState() {
		return getBoolean(SEMIHOSTING_STATE);
	}
}
