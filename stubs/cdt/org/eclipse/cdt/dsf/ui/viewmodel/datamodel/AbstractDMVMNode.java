// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMNode: a node whose elements wrap the data model contexts of a DSF session.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.TreePath;
import org.osgi.framework.FrameworkUtil;

/**
 * A subclass lists its elements in updateElementsInSessionThread (fillUpdateWithVMCs, then done).
 * To label them it declares IElementLabelProvider and overrides updateLabelInSessionThread; both run
 * on the session's executor.
 */
@SuppressWarnings("restriction")
public abstract class AbstractDMVMNode extends AbstractVMNode {

	/**
	 * Adapts to this node (e.g. IElementLabelProvider) and to the view model adapter (content,
	 * model proxy, columns, viewer input), else to the data model context (session adapters first).
	 */
	protected class DMVMContext implements IDMVMContext {

		private final IDMContext fDmc;

		public DMVMContext(IDMContext dmc) {
			fDmc = dmc;
		}

		@Override
		public IDMContext getDMContext() {
			return fDmc;
		}

		@Override
		public IVMNode getVMNode() {
			return AbstractDMVMNode.this;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T getAdapter(Class<T> adapter) {
			if (adapter.isInstance(AbstractDMVMNode.this))
				return (T) AbstractDMVMNode.this;
			AbstractVMAdapter vmAdapter = getVMProvider().getVMAdapter();
			if (adapter.isInstance(vmAdapter))
				return (T) vmAdapter;
			return fDmc.getAdapter(adapter);
		}

		@Override
		public boolean equals(Object other) {
			return other != null && other.getClass() == getClass() && ((DMVMContext) other).getVMNode() == getVMNode()
					&& ((DMVMContext) other).fDmc.equals(fDmc);
		}

		@Override
		public int hashCode() {
			return fDmc.hashCode();
		}

		@Override
		public String toString() {
			return fDmc.toString();
		}
	}

	private final DsfSession fSession;
	private DsfServicesTracker fServicesTracker;

	public AbstractDMVMNode(AbstractDMVMProvider provider, DsfSession session) {
		super(provider);
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}

	protected DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	/** The session's services; use it on the executor. */
	protected synchronized DsfServicesTracker getServicesTracker() {
		if (fServicesTracker == null)
			fServicesTracker = new DsfServicesTracker(FrameworkUtil.getBundle(AbstractDMVMNode.class).getBundleContext(), fSession.getId());
		return fServicesTracker;
	}

	@Override
	public void update(final IChildrenUpdate[] updates) {
		inSessionThread(updates, () -> {
			for (IChildrenUpdate update : updates) {
				if (update.isCanceled())
					update.done();
				else
					updateElementsInSessionThread(update);
			}
		});
	}

	/** Sets the node's elements in the update and completes it. */
	protected abstract void updateElementsInSessionThread(IChildrenUpdate update);

	/** Labels of this node's elements, for a subclass that declares IElementLabelProvider. */
	public void update(final ILabelUpdate[] updates) {
		inSessionThread(updates, () -> updateLabelInSessionThread(updates));
	}

	/** Sets the labels of the updates and completes them; by default completes them without labels. */
	protected void updateLabelInSessionThread(ILabelUpdate[] updates) {
		for (ILabelUpdate update : updates)
			update.done();
	}

	private void inSessionThread(IViewerUpdate[] updates, Runnable runnable) {
		try {
			getExecutor().execute(runnable);
		} catch (RejectedExecutionException e) {
			for (IViewerUpdate update : updates)
				handleFailedUpdate(update);
		}
	}

	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new DMVMContext(dmc);
	}

	/** Sets the view model contexts of the data model contexts that fall in the update's range. */
	protected void fillUpdateWithVMCs(IChildrenUpdate update, IDMContext[] dmcs) {
		int end = update.getLength() < 0 ? dmcs.length : Math.min(dmcs.length, update.getOffset() + update.getLength());
		for (int i = update.getOffset(); i < end; i++)
			update.setChild(createVMContext(dmcs[i]), i);
	}

	/** The nearest context of the type found from the last path segment up, then from the viewer input; null if none. */
	protected <T extends IDMContext> T findDmcInPath(Object inputObject, TreePath path, Class<T> dmcType) {
		for (int i = path.getSegmentCount() - 1; i >= 0; i--) {
			T dmc = ancestorOfType(path.getSegment(i), dmcType);
			if (dmc != null)
				return dmc;
		}
		return ancestorOfType(inputObject, dmcType);
	}

	private static <T extends IDMContext> T ancestorOfType(Object element, Class<T> dmcType) {
		return element instanceof IDMVMContext ? DMContexts.getAncestorOfType(((IDMVMContext) element).getDMContext(), dmcType) : null;
	}

	/** Completes the update with an error: a service or context it needs is not there. */
	protected void handleFailedUpdate(IViewerUpdate update) {
		update.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "Service or context not available")); //$NON-NLS-1$ //$NON-NLS-2$
		update.done();
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
		if (fServicesTracker != null)
			fServicesTracker.dispose();
		fServicesTracker = null;
	}
}
