// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode: the node of a view model's root element.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;

public interface IRootVMNode extends IVMNode {

	/** Whether the event concerns the tree below the given root element. */
	boolean isDeltaEvent(Object rootObject, Object event);

	/** The delta of the root element, the one the child nodes add to; its top is fired to the viewer. */
	void createRootDelta(Object rootObject, Object event, DataRequestMonitor<VMDelta> rm);
}
