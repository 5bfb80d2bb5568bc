/*
 * Checks the Peripherals view, its detail pane and the peripheral rendering in the Memory view
 * against one debug session of the sample firmware suspended at main. The session is started once
 * for all tests, and the thread is then selected in the Debug view. The tests drive the UI through
 * helpers that run on the UI thread via TestWorkbench.ui. row and check find and tick peripherals
 * in the view; block, rendering and shown find the memory block and its rendering; item, texts,
 * value and edit walk and edit the rendering's tree; menu runs context-menu items. Target memory
 * is read and written by gdb expression evaluation to cross-check what is shown. Because the
 * session is shared through the static launch and page, register writes made by one test stay for
 * the others.
 */
package com.fenvavio.dsfdebug.peripheral;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.memory.IMemoryRendering;
import org.eclipse.debug.ui.memory.IMemoryRenderingSite;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.TestWorkbench;
import com.fenvavio.dsfdebug.dsf.override.LaunchTest;
import com.fenvavio.dsfdebug.example.SampleLaunch;
import com.fenvavio.dsfdebug.peripheral.memory.PeripheralMemoryBlockExtension;
import com.fenvavio.dsfdebug.peripheral.model.data.CRTRegisterValue2;
import com.fenvavio.dsfdebug.peripheral.render.PeripheralRendering;

/**
 * The Peripherals view, its detail pane, and the peripheral rendering in the Memory view, on one
 * debug session of the sample firmware suspended at main, in the example's workbench. The launch begins behind the
 * licence check (getLaunch, then the delegate's launch).
 */
@SuppressWarnings("restriction")
class PeripheralTest {

	static final String VIEW = "com.fenvavio.dsfdebug.peripheral.view.PeripheralView";
	/**
	 * Id of the Memory view's rendering pane whose container holds the renderings looked up by
	 * rendering().
	 */
	static final String PANE = "org.eclipse.debug.ui.MemoryView.RenderingViewPane.1";

	/**
	 * Set once in launchToMain and shared by every test; it stays null if the launch fails before
	 * assignment, which terminate checks.
	 */
	static GdbLaunch launch;
	static IWorkbenchPage page;

	@BeforeAll
	static void launchToMain() throws Exception {
		TestWorkbench.start();
		// LaunchTest.launch reads LaunchTest.config, so the sample configuration must be set
		// first.
		LaunchTest.config = SampleLaunch.create();
		launch = LaunchTest.launch();
		LaunchTest.waitSuspendedAtMain(launch);
		page = TestWorkbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		// Retries selectThread for up to 30 s until the Debug view lists the thread.
		assertTrue(TestWorkbench.waitFor(PeripheralTest::selectThread, 30_000));
	}

	@AfterAll
	static void terminate() throws Exception {
		if (launch != null) {
			LaunchTest.terminate(launch);
		}
		TestWorkbench.stop();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		LaunchTest.waitFor(condition);
	}

	static <V> V run(Consumer<DataRequestMonitor<V>> request) throws Exception {
		return LaunchTest.run(launch, request);
	}

	static String evaluate(String expression) throws Exception {
		return LaunchTest.evaluate(launch, expression);
	}

	/** Selects the program's thread in the Debug view and opens the Peripherals view; in the UI thread. */
	static boolean selectThread() throws Exception {
		AbstractDebugView debugView = (AbstractDebugView) page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
		// A thread row is one whose DM context has an execution-context ancestor but is not itself
		// a container.
		TreeItem thread = TestWorkbench.find(((Tree) debugView.getViewer().getControl()).getItems(), item -> item.getData() instanceof IDMVMContext
				&& DMContexts.getAncestorOfType(((IDMVMContext) item.getData()).getDMContext(), IExecutionDMContext.class) != null
				&& !(((IDMVMContext) item.getData()).getDMContext() instanceof IContainerDMContext));
		if (thread == null) {
			return false;
		}
		List<Object> segments = new ArrayList<>();
		// TreeSelection needs the whole path from the root, so the data of each ancestor item is
		// inserted at the front while walking up.
		for (TreeItem item = thread; item != null; item = item.getParentItem()) {
			segments.add(0, item.getData());
		}
		((StructuredViewer) debugView.getViewer()).setSelection(new TreeSelection(new TreePath(segments.toArray())));
		page.showView(VIEW);
		return true;
	}

	static AbstractDebugView view() {
		return (AbstractDebugView) page.findView(VIEW);
	}

	/** The row of the named peripheral once the view lists the chip's peripherals; in the UI thread. */
	static TreeItem row(String name) throws Exception {
		// Makes sure the view exists before reading it. Only top-level items are searched, and
		// null means the peripheral is not listed yet.
		page.showView(VIEW);
		for (TreeItem item : ((Tree) view().getViewer().getControl()).getItems()) {
			if (name.equals(item.getText(0))) {
				return item;
			}
		}
		return null;
	}

	static TreeItem waitForRow(String name) throws Exception {
		// On timeout the message lists the view's input and every row's text and data, to show
		// what was listed instead.
		assertTrue(TestWorkbench.waitFor(() -> row(name) != null, 30_000), () -> { try { return TestWorkbench.ui(() -> name + " input=" + view().getViewer().getInput() + " items=" + Arrays.toString(Arrays.stream(((Tree) view().getViewer().getControl()).getItems()).map(i -> i.getText(0) + "/" + i.getData()).toArray())); } catch (Exception e) { return e.toString(); } });
		return TestWorkbench.ui(() -> row(name));
	}

	/** Checks or unchecks the row as a click on its checkbox does. */
	static void check(String name, boolean checked) throws Exception {
		TreeItem row = waitForRow(name);
		TestWorkbench.ui(() -> {
			// setChecked fires no event, so a Selection event with detail CHECK is sent to the
			// tree to make the view react as to a click.
			row.setChecked(checked);
			Event event = new Event();
			event.item = row;
			event.detail = SWT.CHECK;
			row.getParent().notifyListeners(SWT.Selection, event);
			return null;
		});
	}

	static IMemoryBlock block(String expression) {
		// A block is matched by the expression it was created from: a memory instance uses its
		// address text, for example "0x20000000", and a peripheral uses its name, for example
		// "GPIO0".
		for (IMemoryBlock block : DebugPlugin.getDefault().getMemoryBlockManager().getMemoryBlocks()) {
			if (block instanceof org.eclipse.debug.core.model.IMemoryBlockExtension
					&& expression.equals(((org.eclipse.debug.core.model.IMemoryBlockExtension) block).getExpression())) {
				return block;
			}
		}
		return null;
	}

	static IMemoryRendering rendering(IMemoryBlock block) throws Exception {
		return TestWorkbench.ui(() -> {
			IMemoryRenderingSite site = (IMemoryRenderingSite) page.findView(IDebugUIConstants.ID_MEMORY_VIEW);
			// Without a Memory view no rendering is found, and the result is null.
			for (IMemoryRendering rendering : site == null ? new IMemoryRendering[0] : site.getContainer(PANE).getRenderings()) {
				if (rendering.getMemoryBlock() == block) {
					return rendering;
				}
			}
			return null;
		});
	}

	/** The peripheral's rendering, checked in the view if need be. */
	static PeripheralRendering shown(String name) throws Exception {
		// The peripheral is checked only when it has no block yet, so an already shown
		// peripheral's rendering is reused.
		if (block(name) == null) {
			check(name, true);
		}
		waitFor(() -> block(name) != null && rendering(block(name)) != null);
		return (PeripheralRendering) rendering(block(name));
	}

	/** The rendering's row of the register or field (path of names below the peripheral); in the UI thread. */
	static TreeItem item(PeripheralRendering rendering, String... path) throws Exception {
		// Starts at the first top-level row, the peripheral. Each path step expands one level so
		// the child items exist, then takes the last child whose name matches, and throws with the
		// children listed when none does.
		TreeViewer viewer = viewer(rendering);
		TreeItem item = viewer.getTree().getItems()[0];
		for (String name : path) {
			viewer.expandToLevel(item.getData(), 1);
			TreeItem parent = item;
			item = null;
			for (TreeItem candidate : parent.getItems()) {
				if (name.equals(candidate.getText(0))) {
					item = candidate;
				}
			}
			if (item == null) {
				throw new IllegalStateException(name + " not under " + parent.getText(0) + Arrays.toString(Arrays.stream(parent.getItems()).map(i -> i.getText(0) + "/" + i.getData()).toArray()));
			}
		}
		return item;
	}

	static TreeViewer viewer(PeripheralRendering rendering) throws Exception {
		// The tree viewer is a private field of the rendering, read by reflection.
		return (TreeViewer) field(rendering, "peripheralViewer");
	}

	static Object field(PeripheralRendering rendering, String name) throws Exception {
		java.lang.reflect.Field field = PeripheralRendering.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(rendering);
	}

	static String[] texts(PeripheralRendering rendering, String... path) throws Exception {
		return TestWorkbench.ui(() -> {
			TreeItem item = item(rendering, path);
			// Columns are name, address or bit range, and value; for example CTRL gives CTRL,
			// 0x40001000, 0x9.
			return new String[] { item.getText(0), item.getText(1), item.getText(2) };
		});
	}

	static String value(PeripheralRendering rendering, String... path) throws Exception {
		return texts(rendering, path)[2];
	}

	/** Edits the value cell as a user does: the cell editor gets the text (or the choice), then it is applied. */
	static String[] edit(PeripheralRendering rendering, String text, String... path) throws Exception {
		return TestWorkbench.ui(() -> {
			Tree tree = (Tree) rendering.getControl();
			TreeViewer viewer = viewer(rendering);
			// Activates the value column's cell editor. The visible Text or CCombo among the
			// tree's children is taken as that editor. The text is set, or the choice selected,
			// and applyEditorValue commits it. The combo's items are returned, or null for a text
			// editor.
			viewer.editElement(item(rendering, path).getData(), 2);
			String[] choices = null;
			for (Control control : tree.getChildren()) {
				if (control instanceof Text && control.getVisible()) {
					((Text) control).setText(text);
				} else if (control instanceof CCombo && control.getVisible()) {
					choices = ((CCombo) control).getItems();
					((CCombo) control).select(Arrays.asList(choices).indexOf(text));
					// select fires no event, so Selection is sent to make the combo's choice reach
					// the editor.
					control.notifyListeners(SWT.Selection, new Event());
				}
			}
			viewer.applyEditorValue();
			return choices;
		});
	}

	@Test
	void viewListsThePeripheralsAndTheDetailPaneShowsTheSelectedOne() throws Exception {
		TreeItem uart = waitForRow("UART0");
		String[] columns = TestWorkbench.ui(() -> Arrays.stream(uart.getParent().getColumns()).map(c -> c.getText()).toArray(String[]::new));
		assertArrayEquals(new String[] { "Peripheral", "Address", "Description" }, columns);
		assertArrayEquals(new String[] { "UART0", "0x40001000", "Universal asynchronous receiver/transmitter" },
				TestWorkbench.ui(() -> new String[] { uart.getText(0), uart.getText(1), uart.getText(2) }));
		// the chip's peripherals; the disabled one has the disabled background
		List<String> names = new ArrayList<>();
		List<String> disabled = new ArrayList<>();
		TestWorkbench.ui(() -> {
			// The disabled background is recognised by comparing each row's colour with the
			// theme's registered colour.
			RGB background = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry()
					.getRGB("com.fenvavio.dsfdebug.peripheral.colors.disabled");
			for (TreeItem item : uart.getParent().getItems()) {
				names.add(item.getText(0));
				if (background.equals(item.getBackground(0).getRGB())) {
					disabled.add(item.getText(0));
				}
			}
			return null;
		});
		assertEquals(List.of("FLASH0", "GPIO0", "RAM0", "SYSCON", "TIMER0", "UART0"), names);
		assertEquals(List.of("TIMER0"), disabled);
		// the detail pane of the selected peripheral
		for (String[] expected : new String[][] { { "UART0", "UART0 [0x40001000] (Enabled)\nUniversal asynchronous receiver/transmitter" },
				{ "TIMER0", "TIMER0 [0x40002000] (Disabled)\nTimer" } }) {
			TestWorkbench.ui(() -> {
				TreeItem row = row(expected[0]);
				((StructuredViewer) view().getViewer())
						.setSelection(new TreeSelection(new TreePath(new Object[] { row.getData() })));
				return null;
			});
			assertTrue(TestWorkbench.waitFor(() -> expected[1].equals(detailPaneText()), 10_000), () -> {
				try {
					return detailPaneText();
				} catch (Exception e) {
					return e.toString();
				}
			});
		}
	}

	static String detailPaneText() throws Exception {
		Control control = view().getViewer().getControl();
		// The detail label is searched in the composite two levels above the view's tree.
		Label label = findLabel(control.getParent().getParent());
		return label == null ? null : label.getText();
	}

	static Label findLabel(Composite composite) {
		for (Control control : composite.getChildren()) {
			// The detail label is recognised by the " [0x" that precedes the address in its text.
			if (control instanceof Label && ((Label) control).getText().contains(" [0x")) {
				return (Label) control;
			}
			if (control instanceof Composite) {
				Label label = findLabel((Composite) control);
				if (label != null) {
					return label;
				}
			}
		}
		return null;
	}

	@Test
	void checkingAPeripheralShowsItsMemoryBlockAndUncheckingRemovesIt() throws Exception {
		// a memory instance: a block of its memory, in a default rendering
		check("RAM0", true);
		waitFor(() -> block("0x20000000") != null && rendering(block("0x20000000")) != null);
		// A memory instance's block starts at the instance's address, 0x20000000.
		assertEquals(0x20000000L, block("0x20000000").getStartAddress());
		// a peripheral: its block in the peripheral rendering
		PeripheralRendering rendering = shown("GPIO0");
		assertTrue(block("GPIO0") instanceof PeripheralMemoryBlockExtension);
		assertEquals("GPIO0: 0x40000000 [FV1000]", TestWorkbench.ui(rendering::getLabel));
		check("GPIO0", false);
		waitFor(() -> block("GPIO0") == null && rendering(null) == null);
		// the view, refreshed, shows what is shown
		TestWorkbench.ui(() -> {
			view().getViewer().refresh();
			return null;
		});
		// Fixed pause for the refreshed view to reread the checked state; nothing is awaited.
		Thread.sleep(2000);
		assertTrue(TestWorkbench.ui(() -> row("RAM0").getChecked()));
		assertTrue(!TestWorkbench.ui(() -> row("GPIO0").getChecked()));
		check("RAM0", false);
		waitFor(() -> block("0x20000000") == null);
	}

	@Test
	void renderingShowsTheRegistersAndFieldsWithTheirValues() throws Exception {
		PeripheralRendering rendering = shown("UART0");
		// The expected values fit EN at bit 0, MODE at bits 1 to 3 and PARITY at bits 4 to 5: 0x9
		// is 0b1001, which gives EN 1 (on), MODE 4 and PARITY 0 (none).
		assertArrayEquals(new String[] { "CTRL", "0x40001000", "0x9" }, texts(rendering, "CTRL"));
		assertArrayEquals(new String[] { "EN", "[0]", "on" }, texts(rendering, "CTRL", "EN"));
		assertEquals("4", value(rendering, "CTRL", "MODE"));
		assertEquals("none", value(rendering, "CTRL", "PARITY"));
		assertEquals("115200", value(rendering, "BAUD"));
		// A write-only register shows this text instead of a value.
		assertEquals("<writeonly>", value(rendering, "TXDATA"));
		assertEquals("0b1", value(rendering, "STAT"));
		// The tooltip is the description, then the name and id, then the access and the volatile
		// flag.
		assertEquals("Receive data\n[name=RXDATA, id=RXDATA], Read only, Volatile", TestWorkbench.ui(() -> {
			Object rxdata = item(rendering, "RXDATA").getData();
			return ((CellLabelProvider) viewer(rendering).getLabelProvider(0)).getToolTipText(rxdata);
		}));
		// a register group of its own
		PeripheralRendering syscon = shown("SYSCON");
		// A register group row has an address but an empty value.
		assertArrayEquals(new String[] { "PLL", "0x40003010", "" }, TestWorkbench.ui(() -> {
			TreeItem pll = TestWorkbench.find(((Tree) syscon.getControl()).getItems(), item -> "PLL".equals(item.getText(0)));
			return new String[] { pll.getText(0), pll.getText(1), pll.getText(2) };
		}));
		assertEquals("f01000", value(syscon, "DEVICEID"));
		// a group's value cannot be modified
		assertTrue(TestWorkbench.ui(() -> {
			Object pll = TestWorkbench.find(((Tree) syscon.getControl()).getItems(), item -> "PLL".equals(item.getText(0))).getData();
			return ((CellLabelProvider) viewer(syscon).getLabelProvider(0)).getToolTipText(pll);
		}).endsWith("Read only"));
	}

	@Test
	void theExpandActionHoldsThroughARefreshAndABadRegularExpressionHidesTheRegisters() throws Exception {
		PeripheralRendering rendering = shown("UART0");
		// the user collapses a register; a refresh keeps that
		TestWorkbench.ui(() -> {
			TreeItem ctrl = item(rendering, "CTRL");
			ctrl.setExpanded(false);
			Event event = new Event();
			event.item = ctrl;
			// setExpanded fires no event, so a Collapse event is sent to make the rendering note
			// the user's collapse.
			ctrl.getParent().notifyListeners(SWT.Collapse, event);
			return null;
		});
		refresh(rendering);
		// the expand action shows the fields, and so does the next refresh
		while (!menu(rendering, "Show Fields")) {
			assertTrue(menu(rendering, "Collapse all") || menu(rendering, "Show Registers"));
		}
		assertTrue(TestWorkbench.ui(() -> item(rendering, "CTRL").getExpanded()));
		refresh(rendering);
		assertTrue(TestWorkbench.ui(() -> item(rendering, "CTRL").getExpanded()));
		// a filter that is no regular expression matches no register
		PeripheralRendering.PeripheralNameFilter filter = (PeripheralRendering.PeripheralNameFilter) field(rendering, "filter");
		try {
			filter.update("true", "false");
			filter.getFilters().add(rendering.new FilterItem("[", true));
			assertEquals(0, (int) TestWorkbench.ui(() -> {
				viewer(rendering).refresh(true);
				return viewer(rendering).getTree().getItems()[0].getItemCount();
			}));
		} finally {
			// Clears the filter even on failure so that later tests on the shared session see all
			// registers again.
			filter.clear();
			filter.update("false", "false");
			TestWorkbench.ui(() -> {
				viewer(rendering).refresh(true);
				return null;
			});
		}
	}

	static void refresh(PeripheralRendering rendering) throws Exception {
		TestWorkbench.ui(() -> {
			rendering.refresh();
			return null;
		});
		// Fixed pause to give the rendering's re-read time to arrive; nothing is awaited.
		Thread.sleep(1000);
	}

	/** Runs the rendering's context menu item of that text, if it has one. */
	static boolean menu(PeripheralRendering rendering, String text) throws Exception {
		return TestWorkbench.ui(() -> {
			Menu menu = rendering.getControl().getMenu();
			// The Show event lets the menu's listeners fill in the items before they are read;
			// Hide closes the round as a real menu does.
			menu.notifyListeners(SWT.Show, new Event());
			boolean found = false;
			for (MenuItem item : menu.getItems()) {
				if (text.equals(item.getText())) {
					// Every item with that text is run, not only the first.
					item.notifyListeners(SWT.Selection, new Event());
					found = true;
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return found;
		});
	}

	@Test
	void formatTableCoversEveryFormat() {
		// the value as the stub gives it in each format: binary, decimal, hex, hex0x, float, unsigned_decimal, natural
		String[][] cases = { { "0b1010", "0b1010" }, { "-6", "-6" }, { "0xa", "a" }, { "0xa", "0xa" }, { "0x3f800000", "1.0" },
				{ "0xffffffff", "4294967295" }, { "0xa", "10" } };
		// The cases are indexed by format - 1, so the format constants must run from 1 upward
		// without gaps across the seven cases; for example the float case turns the bits
		// 0x3f800000 into "1.0".
		for (int format = CRTRegisterValue2.BINARY_FORMAT; format <= CRTRegisterValue2.NATURAL_FORMAT; format++) {
			assertEquals(cases[format - 1][1], CRTRegisterValue2.formatValue(cases[format - 1][0], format));
		}
	}

	@Test
	void editingWritesTheTargetsRegister() throws Exception {
		PeripheralRendering rendering = shown("UART0");
		// a field: the register in the chip changes, the rendering re-reads it
		edit(rendering, "6", "CTRL", "MODE");
		// MODE 6 in bits 1 to 3 with EN kept at 1 gives 6 << 1 | 1 = 13, that is 0xd.
		assertEquals("13", evaluate("*(unsigned int *)0x40001000"));
		assertEquals("0xd", value(rendering, "CTRL"));
		// an enumerated field offers its names; the name is written as its value
		assertArrayEquals(new String[] { "none", "odd", "even" }, edit(rendering, "even", "CTRL", "PARITY"));
		// The name even is written as 2 in bits 4 to 5: 13 + (2 << 4) = 45, that is 0x2d.
		assertEquals("45", evaluate("*(unsigned int *)0x40001000"));
		assertEquals("even", value(rendering, "CTRL", "PARITY"));
		// neither a number nor a name: refused
		edit(rendering, "fast", "BAUD");
		// The rejected text leaves BAUD at its previous value in the chip.
		assertEquals("115200", evaluate("*(unsigned int *)0x40001004"));
		// a register: written as typed
		edit(rendering, "9600", "BAUD");
		assertEquals("9600", evaluate("*(unsigned int *)0x40001004"));
		assertEquals("9600", value(rendering, "BAUD"));
	}

	@Test
	void writingARegisterThatAffectsOthersRefreshesTheOpenPeripherals() throws Exception {
		PeripheralRendering gpio = shown("GPIO0");
		PeripheralRendering syscon = shown("SYSCON");
		// the chip changes behind the rendering's back
		evaluate("*(unsigned int *)0x40000008 = 5");
		assertEquals("0b0", value(gpio, "OUT"));
		edit(syscon, "on", "CLKCTRL", "TIMER0EN");
		// Setting TIMER0EN changes CLKCTRL to 7. The open GPIO0 rendering must then re-read and
		// show OUT as 0b101, the 5 written before.
		assertEquals("7", evaluate("*(unsigned int *)0x40003000"));
		assertTrue(TestWorkbench.waitFor(() -> "0b101".equals(value(gpio, "OUT")), 10_000));
	}

	@Test
	void forcedReadOfAVolatileRegisterShowsItsNewValue() throws Exception {
		PeripheralRendering rendering = shown("UART0");
		// RXDATA at 0x4000100c is volatile; the plain refresh that follows must keep the shown
		// 0x0.
		evaluate("*(unsigned char *)0x4000100c = 0x41");
		TestWorkbench.ui(() -> {
			rendering.refresh();
			return null;
		});
		Thread.sleep(1000);
		// a refresh keeps a volatile register's value
		assertEquals("0x0", value(rendering, "RXDATA"));
		TestWorkbench.ui(() -> {
			// Force read acts on the selected register, so RXDATA is selected before the menu item
			// runs.
			viewer(rendering).setSelection(new StructuredSelection(item(rendering, "RXDATA").getData()));
			Menu menu = rendering.getControl().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems()) {
				if ("Force read of volatile register".equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
			return null;
		});
		assertTrue(TestWorkbench.waitFor(() -> "0x41".equals(value(rendering, "RXDATA")), 10_000));
	}
}
