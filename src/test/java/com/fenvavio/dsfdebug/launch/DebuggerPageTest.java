/*
 * Checks that the launch configuration's Debugger tab stores edited option and gdb fields and
 * shows them again. The test creates and opens a project "demo" whose project preferences set chip
 * to FV1000, makes a launch configuration working copy for it and shows the tab twice in a shell.
 * It then edits one table option and two text fields, applies and saves, and shows the saved
 * configuration in a new tab. Every observation, and any exception thrown inside the workbench
 * callback, goes into one list. That list is compared once against the expected values after
 * openWorkbench returns.
 */
package com.fenvavio.dsfdebug.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.example.Example;

/** The Debugger page of a launch configuration of a project for the FV1000 (needs a display). */
class DebuggerPageTest {

	/**
	 * Order matters: the expected list puts the button's listener count before the combo items, so
	 * the button must come first in the depth-first walk of the controls.
	 */
	private final List<Object> seen = new ArrayList<>();

	@Test
	void editedOptionAndGdbFieldsAreStoredAndShownAgain() throws Exception {
		// Exceptions are caught into seen rather than thrown, so a failure inside the callback
		// surfaces as a mismatch in the final assertEquals.
		Example.openWorkbench(Path.of("target", "eclipse-rt").toAbsolutePath(), workbench -> {
			try {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
				project.create(null);
				project.open(null);
				IEclipsePreferences prefs = new ProjectScope(project).getNode("com.fenvavio.config");
				prefs.put("chip", "FV1000");
				// Writes the chip setting to the project's preference store before any tab is
				// created.
				prefs.flush();
				ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
						.getLaunchConfigurationType("com.fenvavio.dsfdebug.launchConfigurationType").newInstance(null, "demo");
				wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "demo");

				Shell shell = new Shell(workbench.getDisplay());
				CRTEmbeddedDebuggerTab tab = new CRTEmbeddedDebuggerTab();
				tab.createControl(shell);
				tab.initializeFrom(wc);
				// A second initializeFrom must not add another selection listener to the edit
				// button; the expected count of 1 would become 2 if each initialization added one.
				tab.initializeFrom(wc); // shown a second time
				List<Control> controls = controls(shell, new ArrayList<>());
				for (Control c : controls) {
					if (c instanceof CCombo && List.of(((CCombo) c).getItems()).contains("<none>"))
						seen.add(List.of(((CCombo) c).getItems()));
					if (c instanceof Button && "Edit JTAG configuration".equals(((Button) c).getText()))
						seen.add(((Button) c).getListeners(SWT.Selection).length);
				}
				// The first Table in the walk is taken as the options table.
				Table table = (Table) controls.stream().filter(Table.class::isInstance).findFirst().get();
				// JFace keeps a column's ViewerColumn in the column's data under this key; through
				// it the test reaches the viewer's cell modifier, which sets the value as an edit
				// in the cell would.
				ColumnViewer viewer = ((ViewerColumn) table.getColumn(0).getData("org.eclipse.jface.columnViewer")).getViewer();
				viewer.getCellModifier().modify(row(table, "internal.cache"), "Value", "disable");
				// Fields are found by position among the second tab page's children: child 1 ends
				// up in DEBUG_NAME and child 5 in GDB_INIT, so a layout change shifts these
				// indexes.
				Composite main = (Composite) ((TabFolder) controls.stream().filter(TabFolder.class::isInstance).findFirst().get()).getItem(1).getControl();
				((Text) main.getChildren()[1]).setText("arm-none-eabi-gdb");
				((Text) main.getChildren()[5]).setText("demo.gdbinit");
				tab.performApply(wc);
				ILaunchConfiguration config = wc.doSave();

				seen.add(config.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));
				seen.add(config.getAttribute("org.eclipse.cdt.dsf.gdb.GDB_INIT", ""));
				// Expected false: no attribute named ".gdbinit" may be stored.
				seen.add(config.hasAttribute(".gdbinit"));
				seen.add(config.getAttribute("com.fenvavio.ctrlcenter.targetconfig", "").contains("name=\"internal.cache\" value=\"disable\""));

				// Both the tab and its shell are disposed, so the value read next comes from the
				// saved configuration and not from widget state.
				tab.dispose();
				shell.dispose();
				shell = new Shell(workbench.getDisplay());
				tab = new CRTEmbeddedDebuggerTab();
				tab.createControl(shell);
				tab.initializeFrom(config.getWorkingCopy());
				table = (Table) controls(shell, new ArrayList<>()).stream().filter(Table.class::isInstance).findFirst().get();
				seen.add(row(table, "internal.cache").getText(1));
				shell.dispose();
			} catch (Exception e) {
				seen.add(e);
			}
			// Queues the close on the display so it runs after this callback has returned, also
			// after a caught exception.
			workbench.getDisplay().asyncExec(workbench::close);
		});
		assertEquals(List.of(1, List.of("Redlink", "<none>"), "arm-none-eabi-gdb", "demo.gdbinit", false, true, "disable"), seen);
	}

	/**
	 * Pre-order depth-first walk, parent before children. A CCombo's own inner children are
	 * skipped, so each combo appears once.
	 */
	private static List<Control> controls(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite && !(control instanceof CCombo))
			for (Control child : ((Composite) control).getChildren())
				controls(child, all);
		return all;
	}

	/**
	 * Returns the first item whose column 0 equals the option, and throws when no row has it.
	 */
	private static TableItem row(Table table, String option) {
		for (TableItem item : table.getItems())
			if (item.getText(0).equals(option))
				return item;
		throw new IllegalStateException("no option " + option);
	}
}
