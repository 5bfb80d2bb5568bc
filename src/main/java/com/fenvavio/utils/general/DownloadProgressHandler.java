package com.fenvavio.utils.general;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports the stub's progress lines ("Px: text", or "Px. text") to a progress monitor: verbose
 * shows each text as a sub-task, and a percentage in it ("40%") advances a task of 100 units.
 * Without a monitor the lines are ignored.
 */
public class DownloadProgressHandler {

	private static final Pattern PERCENT = Pattern.compile("(\\d{1,3})%"); //$NON-NLS-1$

	private IProgressMonitor monitor;
	private boolean verbose;
	private int done;

	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
		done = 0;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void handleMessage(String line) {
		IProgressMonitor pm = monitor;
		if (pm == null || line.length() < 3 || line.charAt(0) != 'P' || (line.charAt(2) != ':' && line.charAt(2) != '.')) {
			return;
		}
		String text = line.substring(3).trim();
		if (verbose) {
			pm.subTask(text);
		}
		Matcher m = PERCENT.matcher(text);
		if (m.find() && Integer.parseInt(m.group(1)) > done) {
			int percent = Math.min(100, Integer.parseInt(m.group(1)));
			pm.worked(percent - done);
			done = percent;
		}
	}

	public void dispose() {
		monitor = null;
	}
}
