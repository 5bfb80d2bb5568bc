// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider: the view model of one view (presentation context).
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * One view's model: its adapter, presentation context, root node and each node's child nodes.
 */
@SuppressWarnings("restriction")
public interface IVMProvider extends IElementContentProvider, IModelProxyFactory, IColumnPresentationFactory, IViewerInputProvider {

	AbstractVMAdapter getVMAdapter();

	IPresentationContext getPresentationContext();

	IRootVMNode getRootVMNode();

	IVMNode[] getChildVMNodes(IVMNode node);

	void dispose();
}
