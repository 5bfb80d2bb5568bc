// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.gdb.internal.ui.launching.GdbDebuggerPage: the Debugger page of a DSF-GDB launch configuration (GDB command, GDB command file and GDB options in a main tab).
package org.eclipse.cdt.dsf.gdb.internal.ui.launching;

import org.eclipse.cdt.dsf.gdb.IGDBLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class GdbDebuggerPage extends AbstractLaunchConfigurationTab {

	/** The boolean GDB options of the main tab: attribute and check box text. */
	private static final String[][] OPTIONS = {
			{ "org.eclipse.cdt.dsf.gdb.NON_STOP", "Non-stop mode (Note: Requires non-stop GDB)" }, //$NON-NLS-1$
			{ "org.eclipse.cdt.dsf.gdb.REVERSE", "Enable Reverse Debugging at startup (Note: Requires Reverse GDB)" }, //$NON-NLS-1$
			{ "org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", "Force thread list update on suspend" }, //$NON-NLS-1$
			{ "org.eclipse.cdt.dsf.gdb.DEBUG_ON_FORK", "Automatically debug forked processes (Note: Requires Multi Process GDB)" } }; //$NON-NLS-1$

	private static final String ATTR_TRACEPOINT_MODE = "org.eclipse.cdt.dsf.gdb.TRACEPOINT_MODE"; //$NON-NLS-1$
	private static final String[] TRACEPOINT_MODES = { "TP_NORMAL_ONLY", "TP_FAST_ONLY", "TP_FAST_THEN_NORMAL" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	protected TabFolder fTabFolder;
	protected Text fGDBCommandText;
	protected Text fGDBInitText;
	private final Button[] fOptionButtons = new Button[OPTIONS.length];
	private Combo fTracepointModeCombo;

	@Override
	public String getName() {
		return "Debugger"; //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		fTabFolder = new TabFolder(comp, SWT.NONE);
		fTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createTabs(fTabFolder);
		fTabFolder.setSelection(0);
		setControl(comp);
	}

	/**
	 * This stub builds only the Main tab, while CDT's page also adds a Shared Libraries tab.
	 */
	public void createTabs(TabFolder tabFolder) {
		createMainTab(tabFolder);
	}

	/**
	 * The main tab: one composite of four columns holding, in this order, the GDB command (label,
	 * text, Browse, Variables), the GDB command file (the same four), the option check boxes and
	 * the tracepoint mode (label, combo).
	 */
	public void createMainTab(TabFolder tabFolder) {
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Main"); //$NON-NLS-1$
		Composite comp = new Composite(tabFolder, SWT.NONE);
		comp.setLayout(new GridLayout(4, false));
		tabItem.setControl(comp);
		fGDBCommandText = createFileField(comp, "GDB debugger:"); //$NON-NLS-1$
		fGDBInitText = createFileField(comp, "GDB command file:"); //$NON-NLS-1$
		for (int i = 0; i < OPTIONS.length; i++) {
			fOptionButtons[i] = createCheckButton(comp, OPTIONS[i][1]);
			fOptionButtons[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
			fOptionButtons[i].addListener(SWT.Selection, e -> updateLaunchConfigurationDialog());
		}
		createTracepointModeCombo(comp);
	}

	private Text createFileField(Composite comp, String label) {
		new Label(comp, SWT.NONE).setText(label);
		Text text = new Text(comp, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		createPushButton(comp, "Browse...", null).addListener(SWT.Selection, e -> { //$NON-NLS-1$
			String file = new FileDialog(comp.getShell(), SWT.OPEN).open();
			if (file != null)
				text.setText(file);
		});
		createPushButton(comp, "Variables...", null).addListener(SWT.Selection, e -> { //$NON-NLS-1$
			StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(comp.getShell());
			if (dialog.open() == StringVariableSelectionDialog.OK)
				text.insert(dialog.getVariableExpression());
		});
		return text;
	}

	/**
	 * The combo here lists the raw attribute values, such as TP_FAST_ONLY. CDT's combo shows
	 * readable mode names and maps the chosen name back to the attribute value when applying.
	 */
	protected void createTracepointModeCombo(Composite parent) {
		new Label(parent, SWT.NONE).setText("Tracepoint mode:"); //$NON-NLS-1$
		fTracepointModeCombo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		fTracepointModeCombo.setItems(TRACEPOINT_MODES);
		fTracepointModeCombo.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		fTracepointModeCombo.addListener(SWT.Selection, e -> updateLaunchConfigurationDialog());
	}

	/**
	 * In this stub only the GDB command and command file get defaults, whereas CDT's page also
	 * writes defaults for the options it shows. Left unset here, those options read back in
	 * initializeFrom as false, and the tracepoint mode as TP_NORMAL_ONLY.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT);
		configuration.setAttribute(IGDBLaunchConfigurationConstants.ATTR_GDB_INIT, IGDBLaunchConfigurationConstants.DEBUGGER_GDB_INIT_DEFAULT);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			fGDBCommandText.setText(configuration.getAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, IGDBLaunchConfigurationConstants.DEBUGGER_DEBUG_NAME_DEFAULT));
			fGDBInitText.setText(configuration.getAttribute(IGDBLaunchConfigurationConstants.ATTR_GDB_INIT, IGDBLaunchConfigurationConstants.DEBUGGER_GDB_INIT_DEFAULT));
			for (int i = 0; i < OPTIONS.length; i++)
				fOptionButtons[i].setSelection(configuration.getAttribute(OPTIONS[i][0], false));
			fTracepointModeCombo.setText(configuration.getAttribute(ATTR_TRACEPOINT_MODE, TRACEPOINT_MODES[0]));
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IGDBLaunchConfigurationConstants.ATTR_DEBUG_NAME, fGDBCommandText.getText().trim());
		configuration.setAttribute(IGDBLaunchConfigurationConstants.ATTR_GDB_INIT, fGDBInitText.getText().trim());
		for (int i = 0; i < OPTIONS.length; i++)
			configuration.setAttribute(OPTIONS[i][0], fOptionButtons[i].getSelection());
		configuration.setAttribute(ATTR_TRACEPOINT_MODE, fTracepointModeCombo.getText());
	}

	/** Valid when a GDB command is given. */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(fGDBCommandText.getText().trim().isEmpty() ? "Debugger executable must be specified." : null); //$NON-NLS-1$
		return getErrorMessage() == null;
	}
}
