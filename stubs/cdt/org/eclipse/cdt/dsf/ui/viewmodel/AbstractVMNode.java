// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode: base of the view model nodes.
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;

@SuppressWarnings("restriction")
public abstract class AbstractVMNode implements IVMNode {

	private final AbstractVMProvider fProvider;

	public AbstractVMNode(AbstractVMProvider provider) {
		fProvider = provider;
	}

	@Override
	public AbstractVMProvider getVMProvider() {
		return fProvider;
	}

	@Override
	public int getDeltaFlags(Object event) {
		return IModelDelta.NO_CHANGE;
	}

	/** By default, a CONTENT or STATE change of this node's elements refreshes the parent's children. */
	@Override
	public void buildDelta(Object event, VMDelta parent, int nodeOffset, RequestMonitor requestMonitor) {
		if ((getDeltaFlags(event) & (IModelDelta.CONTENT | IModelDelta.STATE)) != 0)
			parent.setFlags(parent.getFlags() | IModelDelta.CONTENT);
		requestMonitor.done();
	}

	/** This node's elements under the delta's element, as the viewer gets them (for the indexes of a delta). */
	protected void getChildElements(VMDelta parentDelta, DataRequestMonitor<List<Object>> rm) {
		update(new IChildrenUpdate[] { new VMChildrenUpdate(fProvider.getPresentationContext(), parentDelta.getElement(),
				parentDelta.getElementPath(), parentDelta.getRootDelta().getElement(), rm) });
	}

	@Override
	public void dispose() {
	}
}
