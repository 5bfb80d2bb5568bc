package com.fenvavio.dsfdebug.launch;

import com.fenvavio.dsfdebug.dsf.override.CRTGdbLaunchDelegate;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The Debugger tab of the launch configuration: it owns the form toolkit and shows the debugger
 * page in it.
 */
public class CRTEmbeddedDebuggerTab extends AbstractLaunchConfigurationTab
{

    private FormToolkit toolkit;
    private CRTGDBDebuggerPage page;

    @Override
    public void createControl(Composite parent)
    {
        toolkit = new FormToolkit(parent.getDisplay());
        Composite comp = toolkit.createComposite(parent);
        comp.setLayout(new GridLayout());
        page = new CRTGDBDebuggerPage(toolkit, this);
        page.setLaunchConfigurationDialog(getLaunchConfigurationDialog());
        page.createControl(comp);
        setControl(comp);
    }

    /** Gives the composite the look of the form toolkit. */
    public void adapt(Composite composite)
    {
        toolkit.adapt(composite);
    }

    /** A titled section spanning hSpan columns, whose client is a composite of nColumns columns. */
    public Section createSection(Composite parent, String title, int nColumns, int hSpan)
    {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText(title);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalSpan = hSpan;
        section.setLayoutData(gd);
        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(nColumns, false));
        section.setClient(client);
        return section;
    }

    @Override
    public String getName()
    {
        return "Debugger"; //$NON-NLS-1$
    }

    /** A new configuration takes its settings from the page when it is shown. */
    @Override
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
    {
    }

    @Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        page.initializeFrom(configuration);
    }

    /**
     * Stores the page, and marks the configuration as set up for this version, so that the launch
     * does not reset it to the template's defaults.
     */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        page.performApply(configuration);
        configuration.setAttribute("com.fenvavio.ctrlcenter.crtInit", true); //$NON-NLS-1$
        configuration.setAttribute("com.fenvavio.ctrlcenter.version", CRTGdbLaunchDelegate.CRT_LAUNCH_VERSION); //$NON-NLS-1$
    }

    @Override
    public boolean isValid(ILaunchConfiguration launchConfig)
    {
        return page.isValid(launchConfig);
    }

    @Override
    public String getErrorMessage()
    {
        return page.getErrorMessage();
    }

    @Override
    public void dispose()
    {
        if (page != null)
        {
            page.dispose();
            toolkit.dispose();
        }
        super.dispose();
    }
}
