// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy: the model proxy of a view model, for one root element.
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;

@SuppressWarnings("restriction")
public interface IVMModelProxy extends IModelProxy {

	Object getRootElement();

	/** Whether the event changes what this proxy's viewer shows. */
	boolean isDeltaEvent(Object event);

	/** The delta of the event, from the viewer's input down. */
	void createDelta(Object event, DataRequestMonitor<IModelDelta> rm);

	void fireModelChanged(IModelDelta delta);
}
