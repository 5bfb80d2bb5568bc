/*
 * Connects the peripheral view's checkboxes to peripheral display. When a peripheral node is
 * checked or unchecked, the new state is stored on its data-model context and the context opens or
 * closes its memory block in the node's window.
 */
package com.fenvavio.dsfdebug.peripheral.model;

import com.fenvavio.dsfdebug.peripheral.model.PeripheralService.PeripheralDMContext;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.DefaultVMModelProxyStrategy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ICheckboxModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.jface.viewers.TreePath;

@SuppressWarnings("restriction")
public class PeripheralVMModelProxyStrategy extends DefaultVMModelProxyStrategy implements ICheckboxModelProxy {

    public PeripheralVMModelProxyStrategy(AbstractVMProvider provider, Object rootElement) {
        super(provider, rootElement);
    }

    /**
     * Only peripheral nodes react; the cast assumes their data-model context is a
     * PeripheralDMContext. It returns the new state for peripheral nodes and false for every other
     * element, and the memory block changes afterwards in a background job.
     */
    public boolean setChecked(IPresentationContext context, Object viewerInput, TreePath path, boolean checked) {
        Object lastSegment = path.getLastSegment();
        
        // Check if this is a last segment element for the element being checked.
        if (lastSegment instanceof PeripheralVMNode.PeripheralVMContext) {
            
            PeripheralVMNode.PeripheralVMContext pvmc = (PeripheralVMNode.PeripheralVMContext)lastSegment;
            PeripheralDMContext pdmc = (PeripheralDMContext)pvmc.getDMContext();
            pdmc.setEnabled(checked);
            pdmc.displayPeripheral(context.getWindow());

            return checked;
        }
        return false;
    }
}
