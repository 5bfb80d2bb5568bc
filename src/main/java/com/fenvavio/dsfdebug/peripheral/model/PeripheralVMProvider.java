/*
 * Builds the view model of the Peripherals view. It has a data-model root with one
 * PeripheralVMNode child and its own model proxy strategy for each root element. It also gives a
 * PeripheralColumnPresentation under one fixed ID for every context and element.
 */
package com.fenvavio.dsfdebug.peripheral.model;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMModelProxy;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.RootDMVMNode;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/**
 * View model of the Peripherals view: the peripherals of the debug context's container.
 */
@SuppressWarnings("restriction")
public class PeripheralVMProvider extends AbstractDMVMProvider {

	public PeripheralVMProvider(AbstractVMAdapter adapter, IPresentationContext context, DsfSession session) {
		super(adapter, context, session);
		IRootVMNode root = new RootDMVMNode(this);
		setRootNode(root);
		addChildNodes(root, new IVMNode[] { new PeripheralVMNode(this, session) });
	}

	@Override
	protected IVMModelProxy createModelProxyStrategy(Object rootElement) {
		// Each root element gets its own proxy strategy, which turns events into deltas for that
		// root.
		return new PeripheralVMModelProxyStrategy(this, rootElement);
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		return new PeripheralColumnPresentation();
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		// The ID does not depend on the context or the element, so every element shares one column
		// layout.
		return PeripheralColumnPresentation.ID;
	}
}
