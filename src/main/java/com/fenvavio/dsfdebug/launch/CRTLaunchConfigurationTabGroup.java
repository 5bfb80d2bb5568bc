/*
 * Gives the launch configuration dialog a single tab, the CRT debugger tab, in every launch mode,
 * because createTabs ignores the mode.
 */
package com.fenvavio.dsfdebug.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tabs of the launch configuration: the debugger.
 */
public class CRTLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
{
    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode)
    {
        setTabs(new ILaunchConfigurationTab[] { new CRTEmbeddedDebuggerTab() });
    }
}
