/*
 * Lets the options table's viewer edit an option's value. canModify asks the callback for the
 * property's column and whether that column may be edited. getValue and modify read and write the
 * option's value property, and each real change refreshes the row and notifies the callback.
 */
package com.fenvavio.dsfdebug.launch;

import com.fenvavio.config.target.TargetElement;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Item;

/**
 * Edits the value of an option in the options table, in the columns the page allows.
 */
public class OptionTableCellModifier implements ICellModifier
{
    private final TableViewer viewer;
    private final IOptionTableModifierCallback callback;

    public OptionTableCellModifier(TableViewer viewer, IOptionTableModifierCallback callback)
    {
        this.viewer = viewer;
        this.callback = callback;
    }

    @Override
    public boolean canModify(Object element, String property)
    {
        int column = callback.getColumnNumber(property);
        // A property with no column gives -1, so it is never editable.
        return (element instanceof TargetElement) && (column >= 0) && callback.isModifiable(column);
    }

    @Override
    public Object getValue(Object element, String property)
    {
        // Every editable column edits the same value property, whatever the property argument is.
        return ((TargetElement) element).getProperty(TargetElement.sP_VALUE, ""); //$NON-NLS-1$
    }

    @Override
    public void modify(Object element, String property, Object value)
    {
        // The viewer passes the table item of the row
        TargetElement option = (TargetElement) ((element instanceof Item) ? ((Item) element).getData() : element);
        // An unchanged or null value is skipped, so an edit that leaves the text as it was neither
        // refreshes the row nor reports a change.
        if ((value != null) && !value.equals(getValue(option, property)))
        {
            option.setProperty(TargetElement.sP_VALUE, value.toString());
            viewer.update(option, null);
            callback.tableDataModified();
        }
    }
}
