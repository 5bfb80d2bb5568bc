/*
 * Creates and describes the peripheral detail pane for the debug framework. Each lookup method
 * answers only for PeripheralDetailPane.ID and returns null for any other id. Every selection is
 * offered that single pane type.
 */
package com.fenvavio.dsfdebug.peripheral.view;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

public class PeripheralDetailPaneFactory implements IDetailPaneFactory {

		/*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPaneFactory#createDetailPane(java.lang.String )
     */
    @Override
    public IDetailPane createDetailPane(String id) {
        // Each matching call builds a new pane instance rather than reusing an earlier one.
        if (id.equals(PeripheralDetailPane.ID)) {
            return new PeripheralDetailPane();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPaneFactory#getDefaultDetailPane(org. eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public String getDefaultDetailPane(IStructuredSelection selection) {
        // Null names no preferred default, so the framework picks among the offered types.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPaneFactory#getDetailPaneDescription(java.lang.String)
     */
    @Override
    public String getDetailPaneDescription(String paneID) {
        // Name and description come from the pane's own constants, so they stay in step with what
        // the pane reports about itself.
        if (paneID.equals(PeripheralDetailPane.ID)) {
            return PeripheralDetailPane.DESCRIPTION;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPaneFactory#getDetailPaneName(java.lang. String)
     */
    @Override
    public String getDetailPaneName(String paneID) {
        if (paneID.equals(PeripheralDetailPane.ID)) {
            return PeripheralDetailPane.NAME;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.debug.ui.IDetailPaneFactory#getDetailPaneTypes(org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public Set getDetailPaneTypes(IStructuredSelection selection) {
        // The selection is never inspected, so the same one-entry set is returned for every
        // selection, including empty ones; capacity 1 fits that single entry.
        Set<String> set = new HashSet<String>(1);
        set.add(PeripheralDetailPane.ID);
        return set;
    }
}
