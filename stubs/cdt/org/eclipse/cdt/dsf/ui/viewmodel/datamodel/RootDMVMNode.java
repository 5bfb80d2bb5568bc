// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.datamodel.RootDMVMNode: the root node of a view whose input is a data model element.
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.VMDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;

/** The root element (the viewer input) is not listed by the node; events of another session than the input's are not for it. */
@SuppressWarnings("restriction")
public class RootDMVMNode extends AbstractVMNode implements IRootVMNode {

	public RootDMVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates)
			update.done();
	}

	@Override
	public boolean isDeltaEvent(Object rootObject, Object event) {
		if (rootObject instanceof IDMVMContext && event instanceof IDMEvent)
			return ((IDMVMContext) rootObject).getDMContext().getSessionId().equals(((IDMEvent<?>) event).getDMContext().getSessionId());
		return true;
	}

	@Override
	public void createRootDelta(Object rootObject, Object event, DataRequestMonitor<VMDelta> rm) {
		rm.setData(new VMDelta(rootObject, IModelDelta.NO_CHANGE));
		rm.done();
	}
}
