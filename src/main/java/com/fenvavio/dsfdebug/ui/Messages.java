/*
 * Declares the localized strings of the debug UI, which are looked up as static fields; each
 * public field must have a key of the same name in the bundle.
 */
package com.fenvavio.dsfdebug.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.fenvavio.dsfdebug.ui.messages"; //$NON-NLS-1$

	public static String DebugAllHelper_0;
	public static String DebugAllHelper_1;
	public static String DebugAllHelper_2;
	public static String DebugAllHelper_3;
	public static String DebugAllHelper_4;
	public static String SuspendAllAction_0;
	public static String SuspendAllAction_1;
	public static String SuspendAllActionDelegate_0;
	public static String TerminateAllActionDelegate_0;
	public static String TerminateAllActionDelegate_1;
	public static String TerminateAllActionDelegate_2;

	static {
		// Runs once at class load and fills each public static String field from the matching key
		// of the properties bundle.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
