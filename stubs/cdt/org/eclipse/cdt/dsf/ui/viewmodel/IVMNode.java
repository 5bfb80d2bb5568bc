// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.IVMNode: a kind of element in a view model tree.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;

/**
 * A node lists its elements under a parent element (the update's element, path and viewer input);
 * the provider joins the elements of a parent's child nodes, in the order they were added. A node
 * that implements IElementLabelProvider labels its elements.
 */
@SuppressWarnings("restriction")
public interface IVMNode {

	IVMProvider getVMProvider();

	/** Sets all the node's elements under each update's element, from index 0; the updates come with offset 0 and length -1. */
	void update(IChildrenUpdate[] updates);

	/** The IModelDelta flags this node's elements may need for the event; NO_CHANGE when it does not care. */
	int getDeltaFlags(Object event);

	/** Adds the deltas of the event for this node's elements to the parent's delta; nodeOffset is the index of the node's first element among the parent's children, or -1 when unknown. */
	void buildDelta(Object event, VMDelta parent, int nodeOffset, RequestMonitor requestMonitor);

	void dispose();
}
