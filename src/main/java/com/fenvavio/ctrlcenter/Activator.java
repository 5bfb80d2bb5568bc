package com.fenvavio.ctrlcenter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The control center's activator, as the debugger's launch page uses it. The control center is no
 * bundle of its own here: this logs and traces through the debugger plug-in, under the control
 * center's id.
 */
public class Activator {

	public static final String PLUGIN_ID = "com.fenvavio.ctrlcenter"; //$NON-NLS-1$

	private static final Activator instance = new Activator();

	public static Activator getDefault() {
		return instance;
	}

	public String getPluginID() {
		return PLUGIN_ID;
	}

	public void trace(String msg) {
		if (com.fenvavio.dsfdebug.Activator.getDefault().isTracing()) {
			System.out.println(PLUGIN_ID + ": " + msg); //$NON-NLS-1$
		}
	}

	public void reportException(Throwable e) {
		com.fenvavio.dsfdebug.Activator.getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage() != null ? e.getMessage() : e.toString(), e));
	}
}
