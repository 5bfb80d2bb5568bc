// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.DsfRunnable: a runnable meant for a DSF executor.
package org.eclipse.cdt.dsf.concurrent;

public abstract class DsfRunnable implements Runnable {
}
