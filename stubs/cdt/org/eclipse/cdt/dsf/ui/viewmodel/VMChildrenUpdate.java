// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.VMChildrenUpdate: the children request a provider gives a node, collecting all its elements.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.viewers.TreePath;

/** Asks for all elements (offset 0, length -1); done() gives them, in index order, to the monitor. */
@SuppressWarnings("restriction")
public class VMChildrenUpdate implements IChildrenUpdate {

	private final IPresentationContext fContext;
	private final Object fElement;
	private final TreePath fPath;
	private final Object fViewerInput;
	private final DataRequestMonitor<List<Object>> fRm;
	private final List<Object> fChildren = new ArrayList<>();
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fCanceled;

	public VMChildrenUpdate(IPresentationContext context, Object element, TreePath path, Object viewerInput, DataRequestMonitor<List<Object>> rm) {
		fContext = context;
		fElement = element;
		fPath = path;
		fViewerInput = viewerInput;
		fRm = rm;
	}

	/**
	 * The offset is fixed at 0 in this stub, while CDT's VMChildrenUpdate returns the offset given
	 * to its constructor.
	 */
	@Override
	public int getOffset() {
		return 0;
	}

	/**
	 * The length is fixed at -1 (all elements) in this stub, while CDT's VMChildrenUpdate returns
	 * the length given to its constructor.
	 */
	@Override
	public int getLength() {
		return -1;
	}

	@Override
	public synchronized void setChild(Object child, int index) {
		while (fChildren.size() <= index)
			fChildren.add(null);
		fChildren.set(index, child);
	}

	@Override
	public IPresentationContext getPresentationContext() {
		return fContext;
	}

	@Override
	public Object getElement() {
		return fElement;
	}

	@Override
	public TreePath getElementPath() {
		return fPath;
	}

	@Override
	public Object getViewerInput() {
		return fViewerInput;
	}

	@Override
	public void done() {
		List<Object> children = new ArrayList<>();
		synchronized (this) {
			for (Object child : fChildren)
				if (child != null)
					children.add(child);
		}
		fRm.setData(children);
		fRm.setStatus(getStatus());
		fRm.done();
	}

	@Override
	public synchronized void cancel() {
		fCanceled = true;
	}

	@Override
	public synchronized boolean isCanceled() {
		return fCanceled;
	}

	@Override
	public synchronized IStatus getStatus() {
		return fStatus;
	}

	@Override
	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}
}
