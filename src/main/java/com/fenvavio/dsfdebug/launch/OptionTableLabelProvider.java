package com.fenvavio.dsfdebug.launch;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElement;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * A column of the options table: column 0 the option's name, column 1 its value, the description
 * as tool tip. An option for probes other than the selected emulator is greyed.
 */
public class OptionTableLabelProvider extends ColumnLabelProvider
{
    private final IOptionTableModifierCallback callback;
    private final int column;

    public OptionTableLabelProvider(IOptionTableModifierCallback callback, int column)
    {
        this.callback = callback;
        this.column = column;
    }

    /** The labels come from the options alone, whatever the target. */
    public void setTargetConfig(TargetConfig targetConfig)
    {
    }

    @Override
    public String getText(Object element)
    {
        return ((TargetElement) element).getProperty((column == 0) ? TargetElement.sP_NAME : TargetElement.sP_VALUE, ""); //$NON-NLS-1$
    }

    @Override
    public String getToolTipText(Object element)
    {
        return ((TargetElement) element).getProperty("description"); //$NON-NLS-1$
    }

    @Override
    public Color getForeground(Object element)
    {
        boolean match = callback.doesProbeMatch(((TargetElement) element).getProperty("probe")); //$NON-NLS-1$
        return match ? null : Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
    }
}
