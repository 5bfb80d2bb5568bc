/*
 * Shows a text summary of one selected peripheral in the debug detail area. createControl builds a
 * composite holding a single wrapping label, and it must run first because display and dispose use
 * the fields it sets. display takes the peripheral's data-model context out of the selected
 * view-model context. It formats the name, address, optional enable state and description into the
 * label, and any other selection clears the label.
 */
package com.fenvavio.dsfdebug.peripheral.view;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralService;
import com.fenvavio.dsfdebug.peripheral.model.PeripheralVMNode;

import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPartSite;

public class PeripheralDetailPane implements IDetailPane {

		   /** This detail pane's id */
    public final static String ID = "com.fenvavio.dsfdebug.peripheralDetailPane";
    /** This detail pane's name */
    public final static String NAME = "Peripheral Details";
    /** This detail pane's description */
    public final static String DESCRIPTION = "Display details of the selected peripheral";

    /* parent control (compsite) */
    private Composite fControlParent;
    /* label to display the details */
    private Label fLabel;

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPane#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public Control createControl(Composite parent) {
        // One-column composite that fills both directions, so the label gets the whole detail area
        // to wrap in.
        fControlParent = SWTFactory.createComposite(parent, 1, 1, GridData.FILL_HORIZONTAL
                | GridData.FILL_VERTICAL);
        fLabel = SWTFactory.createWrapLabel(fControlParent, "", 1);
        return fControlParent;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPane#display(org.eclipse.jface.viewers. IStructuredSelection)
     */
    @Override
    public void display(IStructuredSelection selection) {
        // Stays empty unless exactly one supported element is selected, so a null, empty or
        // multiple selection blanks the label.
        String expressionText = new String();
        if (selection != null && selection.size() == 1) {
            Object obj = selection.getFirstElement();
            if (obj instanceof PeripheralVMNode.PeripheralVMContext) {
                PeripheralVMNode.PeripheralVMContext pvmc = (PeripheralVMNode.PeripheralVMContext) obj;
                // The view-model context can wrap other data-model contexts; those leave the text
                // empty.
                if (pvmc.getDMContext() instanceof PeripheralService.PeripheralDMContext) {
                    PeripheralService.PeripheralDMContext pdmc = (PeripheralService.PeripheralDMContext) pvmc.getDMContext();
                    String enableString = new String();
                    // Only instances whose type name starts with the peripheral type prefix show
                    // an enable state; others leave enableString empty, so the first line ends
                    // with a trailing space.
                    if (pdmc.getInstanceTypeName().startsWith(XMLPeripheral.sTYPE_PERIPHERAL)) {
                        enableString = (pdmc.isEnabled() ? "(Enabled)" : "(Disabled)");
                    }
                    // Arguments are placed out of order: name, address in brackets, then enable
                    // state, with the description on a second line. For example, TIMER1 at 0x4000,
                    // enabled, described as General timer, gives "TIMER1 [0x4000] (Enabled)" then
                    // "General timer".
                    expressionText = String.format("%1$s [%3$s] %4$s\n%2$s", pdmc.getName(),
                            pdmc.getDescription(), pdmc.getAddress(), enableString);
                }

            }
        }
        fLabel.setText(expressionText);
        // Lays the composite out again so the wrap label recomputes its size for the new text.
        fControlParent.layout(true);
    }


    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.IDetailPane#dispose()
     */
    @Override
    public void dispose() {
        // Disposing the composite also disposes its child label.
        fControlParent.dispose();
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.IDetailPane#getDescription()
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.IDetailPane#getID()
     */
    @Override
    public String getID() {
        return ID;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.IDetailPane#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.IDetailPane#init(org.eclipse.ui.IWorkbenchPartSite)
     */
    @Override
    public void init(IWorkbenchPartSite site) {
        // unused
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.IDetailPane#setFocus()
     */
    @Override
    public boolean setFocus() {
        // Reports that the pane did not take focus.
        return false;
    }
}
