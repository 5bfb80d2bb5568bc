/*
 * Extends the CDT GDB debugger page with a configuration tab that edits target debug options for a
 * project and stores them in the launch configuration. initializeFrom reads the stored attributes
 * into the widgets. It fills the GDB command fields, chooses a template, and parses the options
 * into fTargetElementDB, which the table, the wire type combo and the edit dialog all read from
 * and rebuild. performApply writes the GDB fields, template name, option XML, emulator and wire
 * type back as attributes. createControl must run before initializeFrom, because initialization
 * writes straight into the combos, button and table viewer it creates.
 */
package com.fenvavio.dsfdebug.launch;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.ctrlcenter.Activator;
import com.fenvavio.ctrlcenter.gui.EditScriptsDialog;
import com.fenvavio.ctrlcenter.gui.Messages;
import com.fenvavio.debugcommon.debugconfig.DbgCfgManager;
import com.fenvavio.debugcommon.emulator.EmulatorsDB;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IEmuProbeHandler;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.gui.CompositeModifier;
import com.fenvavio.utils.gui.GenericColumnSorter;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import java.net.URL;
import java.util.Properties;

import org.eclipse.cdt.dsf.gdb.internal.ui.launching.GdbDebuggerPage;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Override the GDBDebugger Page in order to add new tabs and controls
 */
@SuppressWarnings("restriction")
public class CRTGDBDebuggerPage extends GdbDebuggerPage implements IOptionTableModifierCallback
{
    /**
     * Holds the page most recently built; the constructor stores it through setInstance, and
     * getDefault returns null until a page has been constructed.
     */
    static CRTGDBDebuggerPage instance;

    public static CRTGDBDebuggerPage getDefault()
    {
        return instance;
    }

    protected static void setInstance(CRTGDBDebuggerPage debugPage)
    {
        instance = debugPage;
    }

    /** Project name */
    private String projectName = null;

    /** Configuration XML */
    private String configXML = null;

    /** Debug configuration manager */
    private final DbgCfgManager dbgCfgManager;

    /** Combo box of available configuration files */
    private CCombo configCombo;

    /**
     * The parsed option set behind the table; it is reparsed on template change, on OK in the edit
     * dialog and during initialization, and is serialized into the launch configuration by
     * performApply.
     */
    private final TargetElementDB fTargetElementDB = new TargetElementDB();

    /**
     * Template name read from the targetbase attribute; because performApply always stores it with
     * the " (*)" suffix, it comes back as a separate combo entry, not as one of the plain template
     * names.
     */
    private String baseConfig = null;

    private TableViewer optionsViewer;

    private Button jtagConfigButton;
    private Listener jtagListener;
    /**
     * Set only after modifyMainTab rearranges the inherited main tab without error, so the
     * rearrangement runs once per page.
     */
    private boolean modifiedDialog;
    private CCombo wireTypeCombo;
    private CCombo emulatorCombo;

    private CellEditor defaultCellEditor;
    private TargetConfig targetConfig;

    /**
     * Label of the last emulator combo entry; performApply turns it into a null attribute value.
     */
    private static final String NONE = "<none>";

    /**
     * Editability flags indexed by table column; createOptionsTable gives a TextCellEditor only to
     * columns flagged true, and isModifiable reads the same array.
     */
    private static final boolean[] columnEditable =
    {
    false, true, false
    };

    /**
     * Resolves the project's TargetConfig, hands it to every column label provider, and then
     * rebuilds the template combo, which in turn reparses the options. The label providers must
     * already exist, so createOptionsTable has to have run. Only the local variable gets the empty
     * fallback; the targetConfig field keeps whatever findTargetConfig returned.
     */
    public void projectSelected(String projectName)
    {
        TargetConfig targetConfig = getTargetConfig(projectName);
        if (targetConfig == null)
        {
            targetConfig = new TargetConfig();
        }

        for (OptionTableLabelProvider element : optionTableLabelProvider)
        {
            element.setTargetConfig(targetConfig);
        }

        String vendor = new String();
        String proc = new String();
        String pkg = new String();
        String multicoreConfig = null;
        if (targetConfig != null)
        {
            vendor = targetConfig.getVendorPackage().getVendor();
            // An installed vendor package reports the processor directly; otherwise the core entry
            // is looked up in the chip configuration database and mapped through getGCCName.
            if (targetConfig.getVendorPackage().isInstalled())
            {
                proc = targetConfig.getProcessor();
            }
            else
            {
                AbstractChipConfigurationDatabase db = targetConfig.getVendorPackage().getDb();
                proc = db.getEntry(targetConfig.getProject(), "core");
                proc = AbstractChipConfigurationDatabase.getGCCName(proc);
            }

            pkg = targetConfig.getVendorPackage().getChip();
        }

        // A null processor from the lookup falls back to the TargetConfig's own processor for the
        // title only; initConfigCombo still gets the null value.
        setOptionsGroupText(vendor, proc == null ? targetConfig.getProcessor() : proc, pkg);
        // The stored template is offered as an extra entry unless it is exactly " (*)", i.e. an
        // empty name plus suffix; multicoreConfig is always null here.
        initConfigCombo(vendor, pkg, proc, multicoreConfig, sBASE_TITLE.equals(baseConfig) ? null : baseConfig);
    }

    /**
     * With a null vendor the section gets its default message; otherwise, e.g. vendor "V", chip
     * "P", processor "Z", the title reads "Debug options for V P (Z)".
     */
    private void setOptionsGroupText(String vendor, String proc, String pkg)
    {
        if (vendor == null)
        {
            optionsGroup.setText(Messages.getString("CRTGDBDebuggerPage.9"));
        }

        else
        {
            optionsGroup.setText(String.format("Debug options for %s %s (%s)", vendor, pkg, proc));
        }
    }

    /**
     * @param vendor
     * @param multicoreConfig
     * @param additional
     * @param proc
     * @param pkg
     */
    private void initConfigCombo(String vendor, String pkg, String proc, String multicoreConfig, String additional)
    {
        // Refills the template combo from the manager's names and selects the first one. An
        // additional entry is appended and selected instead. For example, names [A, B] with
        // additional "B (*)" give A, B, B (*), with index 2 selected. updateConfigCombo then
        // reparses the options from that selection.
        configCombo.removeAll();
        String[] configNames = dbgCfgManager.getDebugConfigNames(vendor, pkg, proc, multicoreConfig);
        int cur = 0;
        for (String configName : configNames)
        {
            configCombo.add(configName);
        }
        if (additional != null)
        {
            configCombo.add(additional);
            cur = configNames.length;
        }

        configCombo.select(cur);
        updateConfigCombo();
    }

    /**
     * Creates the page for the given form toolkit and parent tab
     * 
     * @param tab
     */
    public CRTGDBDebuggerPage(FormToolkit toolkit, CRTEmbeddedDebuggerTab tab)
    {
        // Registers itself as the static instance; toolkit and tab are needed later when
        // createControl builds sections.
        super();
        setInstance(this);
        this.dbgCfgManager = DbgCfgManager.getDefault();
        this.toolkit = toolkit;
        this.tab = tab;
    }

    /**
     * Suffix that marks the template name saved in the launch configuration. When the selected
     * entry carries it and the manager finds no file for it, updateConfigCombo parses the stored
     * configXML instead.
     */
    private static final String sBASE_TITLE = " (*)";

    /** Options group */
    private Section optionsGroup;

    /** Launch configuration */
    private ILaunchConfiguration launchConfiguration;

    /** Form toolkit */
    private FormToolkit toolkit;

    /** Parent debugger tab */
    private CRTEmbeddedDebuggerTab tab;

    /**
     * Create the control on the page assuming a tab folder of the parent is available.
     * 
     * @param tabFolder
     *            Tab folder of the parent
     * @return TabItem for the page
     */
    private TabItem createConfigTab(TabFolder tabFolder)
    {
        // Builds the configuration tab as one column holding the options section, the emulator
        // section and the template section, in that top-to-bottom order.
        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(Messages.getString("CRTGDBDebuggerPage.6")); //$NON-NLS-1$
        // create main composite for the page
        Composite comp = new Composite(tabFolder, SWT.NONE);
        tabItem.setControl(comp);
        GridLayout layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.numColumns = 1;
        comp.setLayout(layout);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        comp.setFont(tabFolder.getFont());

        // Composite Text group
        Composite subComp = new Composite(comp, SWT.NONE);
        layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.numColumns = 1;
        subComp.setLayout(layout);
        subComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        subComp.setFont(comp.getFont());
        // The call order fixes the vertical order of the three sections.
        createOptionsGroup(subComp); // Create the options group
        createOthers(subComp); // Create the misc group
        createDebuggerGroup(subComp);
        return tabItem;
    }

    /**
     * Create controls of the tab. Override instead of <code>LaunchConfigurationTab.createControl(Composite)</code>
     */
    @Override
    public void createControl(Composite parent)
    {
        // create main composite for the page
        Composite comp = toolkit.createComposite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // CDT Tab folder
        fTabFolder = new TabFolder(comp, SWT.NONE);
        fTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // Create tabs
        createTabs(fTabFolder);

        // Index 0 is the configuration tab except on macOS, where the main tab is created first.
        fTabFolder.setSelection(0);

        setControl(parent);

        tab.adapt(parent);
    }

    private Button showAllButton;

    /**
     * @param comp
     */
    private void createDebuggerGroup(Composite comp)
    {
        // Builds the template section: a read-only combo whose selection reparses the options, and
        // a check box that widens or narrows the list of templates.
        Section section = tab.createSection(comp, Messages.getString("CRTGDBDebuggerPage.7"), 2, 1);
        Composite dbgGroup = (Composite) section.getClient();

        dbgGroup.setToolTipText("Repopulate the Debug options with the template");
        dbgGroup.setLayout(new GridLayout(2, false));
        dbgGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        dbgGroup.setFont(comp.getFont());
        configCombo = new CCombo(dbgGroup, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);

        SelectionAdapter comboListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent se)
            {
                updateConfigCombo();
            }
        };
        configCombo.addSelectionListener(comboListener);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        configCombo.setLayoutData(gd);

        configCombo.setVisibleItemCount(10);
        configCombo.setToolTipText(
                "Debug options template.\n(*) indicates original template used to populate Debug options.\nSelecting a new template will reset all Debug options to default values.\t");

        showAllButton = new Button(dbgGroup, SWT.CHECK);
        showAllButton.setText(Messages.getString("CRTGDBDebuggerPage.8")); //$NON-NLS-1$
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.horizontalSpan = 1;
        showAllButton.setSelection(false);
        showAllButton.addSelectionListener(new SelectionAdapter()
        {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                handleShowAll();
            }
        });

    }

    /**
     * Create the options group
     * 
     * @param comp
     */
    @SuppressWarnings("boxing")
    private void createOptionsGroup(Composite comp)
    {
        // The section starts with an empty title and at once gets the default text through a null
        // vendor; projectSelected replaces it later.
        optionsGroup = tab.createSection(comp, "", 1, 1);
        Composite optionsGroupClient = (Composite) optionsGroup.getClient();
        setOptionsGroupText(null, null, null);
        optionsGroupClient.setLayout(new GridLayout(1, false));
        optionsGroupClient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        optionsGroupClient.setFont(comp.getFont());

        createDebugConnectionItems(optionsGroupClient);

        // Table group
        optionsViewer = createOptionsTable(optionsGroupClient, this);
    }

    /**
     * Estimates a height for about ten rows from the tallest font in the container; a 9-point font
     * gives (9 + 5) * 10 = 140 as the height hint.
     */
    private int calcHeight(Composite container)
    {
        int fontheight = 0;

        Font font = container.getFont();
        FontData[] fontdata = font.getFontData();
        for (FontData element : fontdata)
        {
            fontheight = Math.max(fontheight, element.getHeight());
        }
        return (fontheight + 5) * 10;
    }

    /**
     * Create the table element
     * 
     * @param container
     */
    private TableViewer createOptionsTable(Composite container, IOptionTableModifierCallback callback)
    {
        // Builds the two-column options table: per-column label providers, a text editor only on
        // editable columns, a name sorter on column 0, and a cell modifier that reports back
        // through the callback.
        Composite tableComp = new Composite(container, SWT.NONE);
        tableComp.setLayout(new GridLayout(1, false));
        tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        tableComp.setFont(container.getFont());
        // Create the table
        TableViewer ctv = new TableViewer(tableComp, SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER
                | SWT.V_SCROLL | SWT.H_SCROLL);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL,
                true, false);
        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 450;
        gridData.heightHint = calcHeight(container);
        // Replaces the layout data set just above, so the width and height hints take effect.
        tableComp.setLayoutData(gridData);

        TableColumnLayout layout = new TableColumnLayout();
        // TableColumnLayout replaces the GridLayout set earlier, so column widths come from
        // ColumnWeightData rather than fixed sizes.
        tableComp.setLayout(layout);

        Table table = ctv.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Table columns and alignments
        editors = new CellEditor[tableTitles.length];
        optionTableLabelProvider = new OptionTableLabelProvider[tableTitles.length];
        for (int columnIndex = 0; columnIndex < tableTitles.length; columnIndex++)
        {
            TableViewerColumn tvc = new TableViewerColumn(ctv, SWT.NONE);
            TableColumn tc = tvc.getColumn();
            tc.setText(tableTitles[columnIndex]);
            tc.setResizable(true);
            tc.setToolTipText(tableTips[columnIndex]);
            CellEditor ce = null;
            if (columnEditable[columnIndex])
            {
                ce = new TextCellEditor(table);
            }
            editors[columnIndex] = ce;
            // Weights 20 and 10 give the first column about two thirds of the width.
            layout.setColumnData(tc, new ColumnWeightData(tableWeights[columnIndex], true));

            // Each provider knows its column; projectSelected later gives all of them the current
            // TargetConfig.
            optionTableLabelProvider[columnIndex] = new OptionTableLabelProvider(this, columnIndex);
            tvc.setLabelProvider(optionTableLabelProvider[columnIndex]);
            if (columnIndex == 0)
            {
                // Orders rows by their name property, with a missing name read as "" so it sorts
                // first; pairs that are not both TargetElements compare as equal.
                GenericColumnSorter sorter = new GenericColumnSorter(ctv, tvc, 0)
                {
                    @Override
                    protected int doCompare(Viewer viewer, Object obj1, Object obj2, int type)
                    {
                        if ((obj1 instanceof TargetElement) && (obj2 instanceof TargetElement))
                        {
                            String a = ((TargetElement) obj1).getProperty(TargetElement.sP_NAME, "");
                            String b = ((TargetElement) obj2).getProperty(TargetElement.sP_NAME, "");
                            return a.compareTo(b);
                        }
                        return 0;

                    }
                };
                sorter.setSorter(sorter, 1);
            }
        }

        // Fallback editor that setCellEditor installs when it is given a null editor.
        defaultCellEditor = new TextCellEditor(table);
        // Column properties are the titles, so getColumnNumber can map a property back to its
        // index by matching titles.
        ctv.setColumnProperties(tableTitles);
        ctv.setContentProvider(new OptionTableContentProvider());
        ColumnViewerToolTipSupport.enableFor(ctv, ToolTip.NO_RECREATE);
        ctv.setCellEditors(editors);
        ctv.setCellModifier(new OptionTableCellModifier(ctv, callback));
        return ctv;
    }

    /**
     * Header tooltips, read by column index alongside tableTitles.
     */
    private static final String[] tableTips =
    {
            Messages.getString("CRTGDBDebuggerPage.3"),
            Messages.getString("CRTGDBDebuggerPage.4")
    };

    /** Table titles */
    private static final String[] tableTitles =
    {
            Messages.getString("CRTGDBDebuggerPage.0"),
            Messages.getString("CRTGDBDebuggerPage.1")
    };

    /** Weights of the columns */
    private static final int[] tableWeights =
    {
            20, 10, 30
    };

    /**
     * Per-column cell editors; a null entry leaves that column without an editor, and
     * setCellEditor can replace entries.
     */
    private CellEditor[] editors;

    /** The label providers assigned to the drawing of the table cells */
    private OptionTableLabelProvider[] optionTableLabelProvider;

    public String getEmulatorName()
    {
        return emulatorCombo.getText();
    }

    /**
     * Create the option group.
     * 
     * @param comp
     */
    private void createOthers(Composite comp)
    {
        // Builds the emulator section: a combo whose selection refreshes the table and JTAG
        // button, and a button that opens the script editor.
        Section miscSection = tab.createSection(comp, Messages.getString("CRTGDBDebuggerPage.10"), 2, 1);
        Composite miscGroup = (Composite) miscSection.getClient();
        miscGroup.setLayout(new GridLayout(2, false));
        miscGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        miscGroup.setFont(comp.getFont());

        Label label = new Label(miscGroup, SWT.NONE);
        label.setText("Emulator selection");

        emulatorCombo = new CCombo(miscGroup, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);

        SelectionAdapter comboListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent se)
            {
                updateEmulatorCombo();
            }
        };
        emulatorCombo.addSelectionListener(comboListener);

        final Button editButton = new Button(miscGroup, SWT.PUSH);
        editButton.setText(Messages.getString("CRTGDBDebuggerPage.11"));
        Listener listener = new Listener()
        {
            public void handleEvent(Event event)
            {
                // The listener is attached to editButton only, but it still checks which widget
                // fired before opening the dialog.
                if (event.widget == editButton)
                {
                    handleEditButton(comp);
                }
            }
        };
        editButton.addListener(SWT.Selection, listener);
    }

    /**
     * Builds a three-column row of label, wire type combo and JTAG button. The button starts
     * disabled, and its selection listener is added in initializeTargetTab, because that listener
     * needs the launch configuration.
     */
    private void createDebugConnectionItems(Composite comp)
    {
        Composite subComp = new Composite(comp, SWT.NONE);
        subComp.setLayout(new GridLayout(3, false));
        subComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        subComp.setFont(comp.getFont());

        Label label = new Label(subComp, SWT.NONE);
        label.setText("Debug Connection");

        wireTypeCombo = new CCombo(subComp, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
        SelectionAdapter wireTypeListener = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent se)
            {
                // A new wire type enables the JTAG button only for "JTAG" and marks the dialog
                // dirty.
                setJtagButton();
                updateLaunchConfigurationDialog();
            }
        };
        wireTypeCombo.addSelectionListener(wireTypeListener);
        wireTypeCombo.setToolTipText("Select the debug connection (SWD or JTAG), if available");

        jtagConfigButton = new Button(subComp, SWT.PUSH);
        jtagConfigButton.setText("Edit JTAG configuration");
        jtagConfigButton.setEnabled(false);
    }

    @Override
    protected void createTracepointModeCombo(Composite parent)
    {
        // Only delegates to the inherited tracepoint mode combo.
        super.createTracepointModeCombo(parent);
    }

    /**
     * Puts the configuration tab before the inherited main tab, except on macOS where it goes
     * last, then marks the page dirty.
     */
    @Override
    public void createTabs(final TabFolder tabFolder)
    {
        // On a Mac do the normal launch tab first
        boolean isMac = Utils.isMacOSX();
        if (!isMac)
        {
            createConfigTab(tabFolder);
        }

        createMainTab(tabFolder);

        // On a Mac do the config tab last
        if (isMac)
        {
            createConfigTab(tabFolder);
        }

        setDirty(true);

    }

    /**
     * Returns the cell editor
     * 
     * @param column
     *            Column index
     * @return Cell editor
     */
    public CellEditor getCellEditor(int column)
    {
        // column must lie within the editors array, or the array access throws.
        return editors[column];
    }

    public int getColumnNumber(String property)
    {
        // Returns -1 when no title equals the property; property must not be null, since equals is
        // called on it.
        int column = -1;
        for (int index = 0; index < tableTitles.length; index++)
        {
            if (property.equals(tableTitles[index]))
            {
                column = index;
                break;
            }
        }
        return column;
    }

    public String getEditorErrorMessage()
    {
        // The page never reports an editor error.
        return null;
    }

    /**
     * Takes the project of the resource selected in the standard views, or null when nothing
     * suitable is selected.
     */
    public IProject getProject()
    {
        IStructuredSelection ssel = Utils.getSelection(Utils.getStandardViewList(), null);
        IResource resource = Utils.getProjectResource(ssel);
        IProject project = null;
        if (resource != null)
        {
            project = resource.getProject();
        }

        return project;
    }

    private String getProjectName()
    {
        IStructuredSelection ssel = Utils.getSelection(Utils.getStandardViewList(), null);
        IResource resource = Utils.getProjectResource(ssel);
        String projectName = null;
        if (resource != null)
        {
            projectName = resource.getProject().getName();
        }

        return projectName;
    }

    /**
     * Reads the CDT project attribute; when it cannot be read or is blank, the workbench selection
     * supplies the name instead.
     */
    private String getProjectName(ILaunchConfiguration configuration)
    {
        String projectName = null;
        try
        {
            projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", EMPTY_STRING);
        }
        catch (CoreException e)
        {
            // ignore
        }

        if ((projectName == null) || (projectName.trim().length() == 0))
        {
            projectName = getProjectName();
        }
        return projectName;
    }

    private static final String EMPTY_STRING = new String();

    private TargetConfig getTargetConfig()
    {
        return targetConfig;
    }

    /**
     * Looks the configuration up and caches it in the field, which getTargetConfig() and the
     * parsing calls then use.
     */
    private TargetConfig getTargetConfig(String projectName)
    {
        targetConfig = TargetConfig.findTargetConfig(projectName);
        return targetConfig;
    }

    /**
     * Serializes the current options to XML and opens them in the script dialog. On OK, the edited
     * text is kept in configXML, reparsed into the table and traced. configXML then also serves as
     * the fallback when a template has no file. The dialog is marked for update even on cancel.
     */
    private void handleEditButton(Composite comp)
    {
        EditScriptsDialog dialog = new EditScriptsDialog(comp.getShell());

        configXML = AbstractXMLElement.toXML(fTargetElementDB.getDB());
        dialog.setData(configXML, targetConfig);
        if (dialog.open() == Window.OK)
        {
            configXML = dialog.getData();
            fTargetElementDB.parseConfig(configXML, Activator.getDefault().getPluginID(), null, targetConfig);
            optionsViewer.setInput(fTargetElementDB);
            Activator.getDefault().trace(configXML);
        }

        updateLaunchConfigurationDialog();
    }

    /**
     * Runs JTAG discovery in a forked, cancellable progress dialog. The hideSearchAll attribute is
     * set on a working copy, which is either the configuration itself or one obtained from it.
     * Discovery then uses that copy when available. Errors from the dialog run are reported rather
     * than thrown.
     */
    private void handleJtagButton(Shell shell, final ILaunchConfiguration launchConfig)
    {
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);

        IRunnableWithProgress runnable = new IRunnableWithProgress()
        {
            @SuppressWarnings("boxing")
            public void run(IProgressMonitor pm) throws InterruptedException
            {
                pm.beginTask(TargetDiscovery.getProgressName(), IProgressMonitor.UNKNOWN);
                ILaunchConfigurationWorkingCopy lcwc = null;
                try
                {
                    if (launchConfig instanceof ILaunchConfigurationWorkingCopy)
                    {
                        lcwc = (ILaunchConfigurationWorkingCopy) launchConfig;
                    }
                    else
                    {
                        lcwc = launchConfig.getWorkingCopy();
                    }

                    if (lcwc != null)
                    {
                        lcwc.setAttribute("com.fenvavio.ctrlcenter.hideSearchAll", true);
                    }
                }
                catch (CoreException ex)
                {
                    // ignore
                }

                LaunchScriptUtils lsu = new LaunchScriptUtils((lcwc == null) ? launchConfig : lcwc, pm);
                // Discovery is skipped if the user cancelled while the launch script utilities
                // were being set up.
                if (!pm.isCanceled())
                {
                    lsu.getTargetDiscovery().jtagConfigure(null, pm);
                }

                pm.done();
            }
        };

        try
        {
            dialog.run(true, true, runnable);
        }
        catch (Exception e)
        {
            Activator.getDefault().reportException(e);
        }
    }

    /**
     * Select your own template - otherwise, only show templates matching chip and package
     */
    public void handleShowAll()
    {

        // With the check box set, all filters stay null so every template is listed. Otherwise
        // templates are filtered by the cached configuration's vendor, processor and chip. Unlike
        // projectSelected, the processor is taken directly and baseConfig is appended as it is.
        String vendor = null;
        String proc = null;
        String pkg = null;
        String multicoreConfig = null;
        if (!showAllButton.getSelection())
        {
            TargetConfig targetConfig = getTargetConfig();
            if (targetConfig != null)
            {
                vendor = targetConfig.getVendorPackage().getVendor();
                proc = targetConfig.getProcessor();
                pkg = targetConfig.getVendorPackage().getChip();
            }
        }
        initConfigCombo(vendor, pkg, proc, multicoreConfig, baseConfig);

    }

    /** Invoked by framework when tab is brought into visible */
    @Override
    public void initializeFrom(ILaunchConfiguration configuration)
    {
        // Order matters: the inherited fields load first, then the GDB command fields, then the
        // target options. A working copy is written back at once, so its attributes match the
        // page, for example the template name gaining its " (*)" suffix.
        super.initializeFrom(configuration);

        this.launchConfiguration = configuration;

        initializeMainTab(configuration);
        initializeTargetTab(configuration);

        if (configuration instanceof ILaunchConfigurationWorkingCopy)
        {
            performApply((ILaunchConfigurationWorkingCopy) configuration);
        }

    }

    private void initializeMainTab(ILaunchConfiguration configuration)
    {
        // Rearranges the inherited main tab around the GDB command field before its text is set.
        modifyMainTab(fGDBCommandText.getParent());

        // Built-in debugger name and init file are the defaults, used when the configuration lacks
        // the attributes or cannot be read.
        String gdbCommand = CRTDebugUtils.getDebuggerName();
        String gdbInit = CRTDebugUtils.getDebuggerInit();
        try
        {
            gdbCommand = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdbCommand);
            gdbInit = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.GDB_INIT", gdbInit);
        }
        catch (CoreException e)
        {
            // ignore
        }

        fGDBCommandText.setText(gdbCommand);
        fGDBInitText.setText(gdbInit);

    }

    private void initializeTargetTab(final ILaunchConfiguration configuration)
    {

        try
        {
            // Either value stays null when its attribute is absent; a CoreException leaves the
            // earlier values in place.
            configXML = configuration.getAttribute("com.fenvavio.ctrlcenter.targetconfig", (String) null);
            baseConfig = configuration.getAttribute("com.fenvavio.ctrlcenter.targetbase", (String) null);
        }
        catch (CoreException ex)
        {
            // ignore for now
        }

        projectName = getProjectName(configuration);
        // Without a project nothing below runs, so the combos, JTAG listener and table keep their
        // previous state.
        if ((projectName == null) || projectName.isEmpty())
        {
            // Don't try to parse options until project set
            return;
        }
        
        // Rebuilding the template combo already parses the selected template; the block below then
        // parses again, preferring the saved XML.
        projectSelected(projectName);

        // Prefer the last recorded script over the template
        if ((configXML != null) && !configXML.trim().isEmpty())
        {
            fTargetElementDB.parseConfig(configXML, Activator.getDefault().getPluginID(), null, targetConfig);
        }
        else
        {
            String configName = configCombo.getText();
            URL fileURL = dbgCfgManager.getDebugConfigURL(getTargetConfig(), configName);
            // With no saved XML the options come from the template file currently shown in the
            // combo.
            fTargetElementDB.parseConfig(fileURL, configName, targetConfig);
        }

        // Load emulator combo box
        String emu = null;
        try
        {
            // A missing attribute yields the fixed default emulator name.
            emu = configuration.getAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", "LinkServer");
        }
        catch (CoreException ex)
        {
            // ignore for now
        }

        IEmuProbeHandler[] handlers = EmulatorsDB.getHandlers();
        int select = -1;
        emulatorCombo.removeAll();
        for (int i = 0; i < handlers.length; i++)
        {
            emulatorCombo.add(handlers[i].getName());
            if (handlers[i].getName().equals(emu))
            {
                select = i;
            }
        }

        emulatorCombo.add(NONE);
        if (select == -1)
        {
            select = handlers.length;
        }

        emulatorCombo.select(select);
        // Drops the listener from an earlier initialization so repeated calls do not stack
        // handlers; the new one captures this configuration.
        if (jtagListener != null)
        {
            jtagConfigButton.removeListener(SWT.Selection, jtagListener);
        }
        jtagListener = new Listener()
        {
            public void handleEvent(Event event)
            {
                if (event.widget == jtagConfigButton)
                {
                    handleJtagButton(event.display.getActiveShell(), configuration);
                }
            }
        };
        jtagConfigButton.addListener(SWT.Selection, jtagListener);
        setJtagButton();

        // The wire types come from the just-parsed options, so this must follow the parsing above.
        fillWireTypeCombo(configuration);

        optionsViewer.setInput(fTargetElementDB);

    }

    /**
     * Fills the wire type combo from the comma-separated internal.wiretype variable, where an
     * entry marked "*" is the default. A stored current wire type that matches an entry overrides
     * that default. For example, "SWD*,JTAG" lists SWD and JTAG and selects index 0, and a stored
     * "JTAG" moves the selection to 1.
     */
    private void fillWireTypeCombo(ILaunchConfiguration configuration)
    {
        wireTypeCombo.removeAll();
        int select;

        Properties[] props = fTargetElementDB.getReplaceProperties();
        String wireType = LaunchScriptUtils.getVariable(props, "internal.wiretype");
        if (wireType == null)
        {
            wireType = getOldWireType(props);
        }

        String types[] = wireType.split(","); //$NON-NLS-1$
        select = 0;
        for (int i = 0; i < types.length; i++)
        {
            String type = types[i];
            // The star is stripped from the array entry too, so the later comparison with the
            // stored value sees the plain name.
            if (type.contains("*"))
            {
                type = types[i] = types[i].replaceAll("\\*", "");
                select = i;
            }

            wireTypeCombo.add(type);
        }

        String current = null;
        // Reads the stored value only after initializeFrom has recorded a configuration; the
        // default is the starred type, so a missing attribute keeps it.
        if (launchConfiguration != null)
        {
            try
            {
                current = configuration.getAttribute("com.fenvavio.ctrlcenter.currentWireType", types[select]);
            }
            catch (CoreException ex)
            {
                // ignore for now
            }
        }

        // The last equal entry wins, and an unmatched value leaves the starred default.
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].equals(current))
            {
                select = i;
            }
        }

        wireTypeCombo.select(select);
        // Sets the text as well, so getText returns the chosen type for setJtagButton and
        // performApply.
        wireTypeCombo.setText(types[select]);

        setJtagButton();

    }

    /**
     * Falls back to internal.debug.interface, trimmed and upper-cased, so " swd " gives "SWD"; an
     * absent or empty value gives the SWD enum's text.
     */
    private String getOldWireType(Properties[] props)
    {
        // if variable isn't present (older version of config xml?) - fallback to existing variable
        String debugInterface = LaunchScriptUtils.getVariable(props, "internal.debug.interface");
        if ((debugInterface != null) && !debugInterface.isEmpty())
        {
            debugInterface = debugInterface.trim().toLowerCase();
            return debugInterface.toUpperCase();
        }

        return IJtagDiscovery.WireType.SWD.toString();
    }

    private void setJtagButton()
    {
        try
        {
            // The comparison is case-sensitive, so only the exact text "JTAG" enables the button;
            // any exception here is ignored.
            jtagConfigButton.setEnabled(wireTypeCombo.getText().equals("JTAG"));
        }
        catch (Exception ex)
        {
            // junk because not enough activity has happened and some of the buttons aren't enabled/disabled
            // yet...
        }
    }

    public boolean isModifiable(int column)
    {
        // column must be a valid index into columnEditable.
        return columnEditable[column];
    }

    /**
     * Returns whether this tab is valid
     * 
     * @param launchConfig
     * @return whether this tab is valid
     */
    public boolean isValid(ILaunchConfiguration launchConfig)
    {
        // The launchConfig argument is not consulted; validity depends only on the page's current
        // error message.
        if (getErrorMessage() == null)
        {
            return true;
        }

        return false;
    }

    private void modifyMainTab(Composite parent)
    {
        // The Detail pairs are handed to CompositeModifier as written. modifiedDialog is set only
        // after modify and re-layout succeed, so a failure is reported and tried again on the next
        // initialization.
        if (!modifiedDialog)
        {
            CompositeModifier mod = new CompositeModifier(parent);
            CompositeModifier.Detail[] detailArray =
                    new CompositeModifier.Detail[]
                    {
                            mod.new Detail(1, 4),
                            mod.new Detail(1, 5),
                            mod.new Detail(1, 6),
                            mod.new Detail(1, 7),
                            mod.new Detail(1, 9),
                            mod.new Detail(1, 10),
                            mod.new Detail(1, 11),
                            mod.new Detail(1, 12),
                            mod.new Detail(1, 13)
                    };
            try
            {
                mod.modify(detailArray);

                // re-layout the parent
                parent.layout(true);

                modifiedDialog = true;
            }
            catch (Exception ex)
            {
                Activator.getDefault().reportException(ex);
            }
        }
    }

    /** Invoked by framework when user leaves the tab & changes & saves are made */
    @Override
    public void performApply(ILaunchConfigurationWorkingCopy configuration)
    {
        // Writes the trimmed GDB command and init file, then the target attributes that
        // initializeTargetTab reads back.
        super.performApply(configuration);

        String gdbStr = fGDBCommandText.getText().trim();
        configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdbStr);
        String gdbInit = fGDBInitText.getText().trim();
        configuration.setAttribute("org.eclipse.cdt.dsf.gdb.GDB_INIT", gdbInit);

        String _baseConfig = configCombo.getText();
        // Stores the template name with the " (*)" suffix exactly once: "T" becomes "T (*)", and
        // "T (*)" is kept as it is.
        if (!_baseConfig.endsWith(sBASE_TITLE))
        {
            _baseConfig = _baseConfig.concat(sBASE_TITLE);
        }
        configuration.setAttribute("com.fenvavio.ctrlcenter.targetbase", _baseConfig);

        // The full option set is saved as XML, so the next initialization restores edited values
        // instead of the template defaults.
        configuration.setAttribute("com.fenvavio.ctrlcenter.targetconfig", AbstractXMLElement.toXML(fTargetElementDB.getDB()));

        String emu = emulatorCombo.getText();
        if (emu != null)
        {
            if (NONE.equals(emu))
            {
                emu = null;
            }
        }
        configuration.setAttribute("com.fenvavio.ctrlcenter.OFSemuDetails", emu);

        String wireType = wireTypeCombo.getText();
        configuration.setAttribute("com.fenvavio.ctrlcenter.currentWireType", wireType);
    }

    public CellEditor setCellEditor(int column, CellEditor editor)
    {
        // An index outside the editors array changes nothing and returns null; a null editor is
        // replaced by the shared default text editor, which is also what gets returned.
        if ((column < 0) || (column >= editors.length))
        {
            return null;
        }
        if (editor == null)
        {
            editor = defaultCellEditor;
        }
        editors[column] = editor;
        return editor;
    }

    @Override
    public void tableDataModified()
    {
        // Called by the cell modifier after an edit so the launch dialog registers the change.
        updateLaunchConfigurationDialog();
    }

    /**
     * Reparses the options from the selected template's file. When the manager has no file for
     * that name, such as a suffixed stored name, the saved configXML is parsed under that name
     * instead. The table and the wire type combo are then refreshed, because the wire types come
     * from the parsed options.
     */
    private void updateConfigCombo()
    {
        String configName = configCombo.getText();

        URL fileURL = dbgCfgManager.getDebugConfigURL(getTargetConfig(), configName);
        if (fileURL == null)
        {
            // No file, so fall back to the stored configuration XML
            fTargetElementDB.parseConfig(configXML, Activator.getDefault().getPluginID(), configName, targetConfig);
        }
        else
        {
            fTargetElementDB.parseConfig(fileURL, configName, targetConfig);
        }

        optionsViewer.setInput(fTargetElementDB);
        fillWireTypeCombo(this.launchConfiguration);
        updateLaunchConfigurationDialog();
    }

    private void updateEmulatorCombo()
    {
        // Resets the table input so the rows are redrawn after an emulator change, then updates
        // the JTAG button and the dialog.
        optionsViewer.setInput(fTargetElementDB);
        setJtagButton();
        updateLaunchConfigurationDialog();
    }

    @Override
    public void updateLaunchConfigurationDialog()
    {
        // Only delegates to the inherited update; declared here as a public override.
        super.updateLaunchConfigurationDialog();
    }

    @Override
    public boolean doesProbeMatch(String probe)
    {

        // Treats probe as comma-separated regular expressions that must each match the whole
        // trimmed emulator name. With "A.*,B" and the name "Abc", the first pattern matches and
        // the result is true. With "B" and the name "Bx", the result is false. A null probe or
        // name counts as a match.
        String probeName = getEmulatorName();
        if ((probe != null) && (probeName != null))
        {
            probeName = probeName.trim();
            for (String singleProbe : probe.split(","))
            {
                if (probeName.matches(singleProbe.trim()))
                {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

}
