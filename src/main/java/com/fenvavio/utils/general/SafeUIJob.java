package com.fenvavio.utils.general;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

/**
 * A system UI job whose work, doUIBit(), runs on the UI thread; an exception it throws is logged
 * and goes no further.
 */
public abstract class SafeUIJob extends UIJob {

	public SafeUIJob() {
		super(SafeUIJob.class.getSimpleName());
		setSystem(true);
	}

	public abstract int doUIBit();

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		try {
			doUIBit();
		} catch (Exception e) {
			Reporter.log(e);
		}
		return Status.OK_STATUS;
	}
}
