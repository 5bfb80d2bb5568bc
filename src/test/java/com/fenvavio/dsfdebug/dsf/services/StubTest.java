/*
 * Talks to GDB and the stub through DSF services built by hand on a session with its own executor,
 * without any launch: the backend, a CRTGDBControl_7_2 with a CRTCommandFactory, and the stub
 * message and data services. connect initialises them in that order and keeps the failure of a
 * stub command sent before any target exists. It then selects an extended-remote target that
 * starts the stub over a pipe using the message server's port, and disconnect undoes all of this
 * in reverse. Every test shares that connection, so register writes and console text persist from
 * one test to the next. The UI tests poll SWT shells, the console view and the status line.
 */
package com.fenvavio.dsfdebug.dsf.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIRegisterValue;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.IPageBookViewPage;
import org.eclipse.ui.part.PageBookView;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.debugcommon.utils.LocalConsoleSaveAction;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.TestWorkbench;
import com.fenvavio.dsfdebug.dsf.commands.MIStubCommandWrapper;
import com.fenvavio.dsfdebug.dsf.commands.ProxyMIDataListRegisterValues;
import com.fenvavio.dsfdebug.dsf.commands.info.ProxyMIDataListRegisterValuesInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMIInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubMonCapabilitiesInfo;
import com.fenvavio.dsfdebug.dsf.commands.info.StubRegisterEntry;
import com.fenvavio.dsfdebug.dsf.console.ConsoleStreamer;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.dsfdebug.dsf.override.CRTGDBControl_7_2;
import com.fenvavio.dsfdebug.dsf.override.CRTGdbBackend;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralInstance;

/**
 * Stub monitor commands and their replies, the stub message console and the error-dialog status handler,
 * with GDB and the probe stand-in connected through CRTCommandFactory, in the example's workbench.
 */
@SuppressWarnings("restriction")
class StubTest {

	private static DsfSession session;
	private static CRTGdbBackend backend;
	private static CRTGDBControl_7_2 control;
	private static CRTCommandFactory factory;
	private static StubMsgServerService msgService;
	private static StubDataService dataService;
	/**
	 * Holds the exception from the capabilities command sent before the target was selected;
	 * aFailedStubCommandDoesNotTakeTheReplyOfTheNextOne requires it to be set.
	 */
	private static Exception beforeConnection;
	/**
	 * An unsaved working copy of the launch configuration type, named firmware. Its only attribute
	 * names gdb-multiarch as the debugger for the backend and the controls.
	 */
	private static ILaunchConfigurationWorkingCopy config;

	/** A monitor command made as the stub commands are. */
	static class MonitorCommand extends MIStubCommandWrapper<StubMIInfo> {
		/**
		 * The mon prefix makes GDB hand the text to the stub as a monitor command. The constructor
		 * reads control and msgService, so it can only be called after connect.
		 */
		MonitorCommand(String command) {
			super(control.getContext(), msgService.getConsoleStreamer(), "mon " + command);
		}

		@Override
		public MIInfo getMonResult(MIOutput output, String result) {
			return new StubMIInfo(output, result);
		}
	}

	@BeforeAll
	static void connect() throws Exception {
		TestWorkbench.start();
		config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.fenvavio.dsfdebug.launchConfigurationType").newInstance(null, "firmware");
		config.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "gdb-multiarch");
		session = DsfSession.startSession(new DefaultDsfExecutor(), "test");
		backend = new CRTGdbBackend(session, config);
		control = new CRTGDBControl_7_2(session, config, new CRTCommandFactory());
		factory = (CRTCommandFactory) control.getCommandFactory();
		msgService = new StubMsgServerService(session, control, factory, "firmware");
		dataService = new StubDataService(session, control, factory, "firmware");
		// The initialisations run one at a time, each waiting up to 30 seconds, in this order: the
		// backend, the control, then the two stub services that were built on that control.
		run(rm -> backend.initialize(rm));
		run(rm -> control.initialize(rm));
		run(rm -> msgService.initialize(rm));
		run(rm -> dataService.initialize(rm));
		// GDB has no target yet, so it refuses this stub command
		try {
			run(factory.createStubMonCapabilities(control.getContext()));
		} catch (Exception e) {
			// The exception is kept rather than failing set-up, because a refusal is the expected
			// outcome here.
			beforeConnection = e;
		}
		// With a pipe target, GDB starts the program named after | itself and talks to it over its
		// standard input and output. The command line carries the port that msgService listens on.
		run(factory.createMITargetSelect(control.getContext(), new String[] { "extended-remote", "|", "crt_emu_cm_redlink",
				"-msg-port=" + msgService.getStubMsgServerPort(), "-pFV1000", "-wire=jtag" }));
	}

	@AfterAll
	static void disconnect() throws Exception {
		// The control is terminated first, then the services shut down in reverse order of
		// initialisation, and the session ends before the workbench stops.
		run(rm -> control.terminate(rm));
		run(rm -> dataService.shutdown(rm));
		run(rm -> msgService.shutdown(rm));
		run(rm -> control.shutdown(rm));
		run(rm -> backend.shutdown(rm));
		DsfSession.endSession(session);
		TestWorkbench.stop();
	}

	/**
	 * Follows the same pattern as LaunchTest.run, but uses this class's own session because there
	 * is no launch here.
	 */
	static <V> V run(Consumer<DataRequestMonitor<V>> request) throws Exception {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				request.accept(rm);
			}
		};
		session.getExecutor().execute(query);
		return query.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Queues an MI command on the control and returns its typed reply. A command that GDB rejects
	 * fails the query and surfaces as an ExecutionException.
	 */
	static <V extends MIInfo> V run(ICommand<V> command) throws Exception {
		return run(rm -> control.queueCommand(command, rm));
	}

	/**
	 * Returns the stub's register entries for a peripheral path; the tests search them by name
	 * with StubRegister.findRegister.
	 */
	static StubRegister[] display(String path) throws Exception {
		return run(factory.createStubRegisterDisplayPeripheral(control.getContext(), path)).getResult();
	}

	@Test
	void capabilitiesAndSemihosting() throws Exception {
		// the core and hardware breakpoints of the chip, the wire of the stub's command line
		StubMonCapabilitiesInfo capabilities = run(factory.createStubMonCapabilities(control.getContext()));
		// The first three fields are trimmed before comparing, so surrounding whitespace does not
		// count. jtag matches the -wire option given in connect.
		assertEquals(List.of("cortex-m4", "jtag", "6"), Arrays.asList(capabilities.getResult()).subList(0, 3).stream().map(String::trim).toList());
		assertEquals('N', capabilities.getLicenseInfo());
		assertTrue(run(factory.createStubMonSemihost(control.getContext(), true)).getResult().contains("Semihosting enabled"));
	}

	@Test
	void capabilitiesThatComeOnlyAsOutOfBandRecordsAreKept() {
		// the stub's text did not come (the reply timed out), GDB's own output did
		MIParser parser = new MIParser();
		// Builds a reply by hand that holds only ^done and one @ record, the MI stream for output
		// from the target side. Index 1 of the result is the second slash-separated field of that
		// record, swd.
		MIOutput output = new MIOutput(parser.parseMIResultRecord("^done"),
				new MIOOBRecord[] { parser.parseMIOOBRecord("@\"cortex-m4/swd/6/4/LN\"") });
		assertEquals("swd", new StubMonCapabilitiesInfo(output, null).getResult()[1]);
	}

	@Test
	void aFailedStubCommandDoesNotTakeTheReplyOfTheNextOne() throws Exception {
		// Depends on connect having stored the early failure. The semihost reply after it must be
		// its own Semihosting disabled text, not text left over from the refused command.
		assertNotNull(beforeConnection);
		assertTrue(run(factory.createStubMonSemihost(control.getContext(), false)).getResult().contains("Semihosting disabled"));
	}

	@Test
	void anUnknownMonitorCommandGivesItsErrorInTheReplyTheDialogAndTheStatusLine() throws Exception {
		// The error text is in the stub's reply, not in GDB's MI result.
		String reply = run(new MonitorCommand("nosuch")).getStubResult().toString();
		assertTrue(reply.contains("Unknown monitor command: nosuch"), reply);
		// the E line raised the error dialog and the status line
		String details = stubErrorDialogText();
		assertTrue(details.contains("Unknown monitor command: nosuch"), details);
		// The status line is polled for up to 10 seconds because it is updated asynchronously from
		// the dialog.
		assertTrue(TestWorkbench.waitFor(() -> statusLineShows("Unknown monitor command"), 10_000));
	}

	@Test
	void coreRegistersAndPeripheralList() throws Exception {
		List<String> names = Arrays.asList(run(factory.createStubRegisterDisplayCoreAll(control.getContext())).getRegisterNames());
		assertTrue(names.containsAll(List.of("r0", "sp", "lr", "pc", "xpsr")), names.toString());
		// the register values without a register list: all core registers
		ProxyMIDataListRegisterValuesInfo all = (ProxyMIDataListRegisterValuesInfo) run(
				new ProxyMIDataListRegisterValues(null, msgService.getConsoleStreamer(), dataService, 0));
		assertTrue(all.getStubResult().toString().contains("pc = "), all.getStubResult().toString());
		// a register read through core-all that the reply does not hold (no fault is pending) has no value
		assertEquals(0, run(factory.createStubRegisterDisplayCoreReg(control.getContext(), 0, "faults")).getMIRegisterValues().length);
		// the registers of a peripheral and of its register group have numbers of their own
		MIRegisterValue[] values = run(factory.createStubRegisterDisplayPeripheral(control.getContext(), "SYSCON")).getMIRegisterValues();
		// Comparing the count of distinct numbers with the array length proves that no two values
		// share a number. For example, with five registers, one repeated number would give a count
		// of four.
		assertEquals(values.length, Arrays.stream(values).mapToInt(MIRegisterValue::getNumber).distinct().count());
		StubRegisterEntry[] list = run(factory.createStubRegisterDisplayPeripheralList(control.getContext())).getResult();
		// UART0 is expected to be enabled in the peripheral list and TIMER0 disabled.
		assertTrue(StubRegisterEntry.findRegister(list, "UART0").isEnabled());
		assertFalse(StubRegisterEntry.findRegister(list, "TIMER0").isEnabled());
	}

	@Test
	void peripheralRegistersWithFieldsAndTheirModification() throws Exception {
		StubRegister ctrl = StubRegister.findRegister(display("UART0/"), "CTRL");
		assertEquals("0x00000009", ctrl.getValue());
		StubRegister en = StubRegister.findRegister(display("UART0/"), "EN");
		assertTrue(en.isNotRegister());
		// A dotted register path is written here, unlike the slash path used by display, and the
		// value reads back as eight hex digits. The change stays in place for any later test that
		// reads CTRL.
		run(factory.createStubRegisterModifyPeripheral(control.getContext(), "UART0.CTRL", "0x5"));
		assertEquals("0x00000005", StubRegister.findRegister(display("UART0/"), "CTRL").getValue());
	}

	@Test
	void infoAllGivesTheChipsInstances() throws Exception {
		// getInfoAll runs through the data service on the executor and returns the chip's database
		// of peripheral instances.
		StubInfoDatabase db = run(rm -> dataService.getInfoAll(control.getContext(), rm));
		List<String> ids = Arrays.stream(db.getPeripheralInstances()).map(PeripheralInstance::getID).toList();
		assertTrue(ids.containsAll(List.of("GPIO0", "UART0", "TIMER0", "SYSCON", "RAM0")), ids.toString());
	}

	@Test
	void stubLinesReachTheConsoleWhichCanBeSaved(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		MessageConsole console = msgService.getConsoleStreamer().getConsole();
		assertEquals("firmware Debug messages", console.getName());
		assertTrue(TestWorkbench.waitFor(() -> console.getDocument().get().contains("Connected: probe stand-in, chip FV1000"), 10_000));
		// Opening the console view and showing this console must happen on the UI thread. The save
		// action only appears on the page's toolbar after that, which is why the next line polls
		// for it.
		TestWorkbench.ui(() -> {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW);
			ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
			return null;
		});
		assertTrue(TestWorkbench.waitFor(() -> saveAction(console) != null, 10_000));
		LocalConsoleSaveAction save = TestWorkbench.ui(() -> saveAction(console));
		Path file = dir.resolve("console.txt");
		// save writes the console document to the given path, and the file must then equal the
		// document exactly.
		save.save(file.toString());
		assertEquals(console.getDocument().get(), Files.readString(file));
	}

	@Test
	void errorsThatComeWhileTheErrorDialogIsOpenGetADialogOfTheirOwn() throws Exception {
		ConsoleStreamer streamer = msgService.getConsoleStreamer();
		// Per the test below, this E line opens the Debug stub errors dialog.
		send(streamer, "Ee: 5: first stub error\r\n");
		assertTrue(TestWorkbench.waitFor(() -> findShell("Debug stub errors") != null, 10_000));
		// the stream is not held up by the open dialog
		CompletableFuture.runAsync(() -> send(streamer, "Ee: 6: second stub error\r\n")).get(5, TimeUnit.SECONDS);
		// The first dialog is read and closed with Yes before the next one is looked for, and that
		// next dialog must hold only the second error.
		assertTrue(stubErrorDialogText().contains("first stub error"));
		String second = stubErrorDialogText();
		assertTrue(second.contains("second stub error") && !second.contains("first stub error"), second);
	}

	@Test
	void eachStreamerPrintsIntoItsOwnConsole() throws Exception {
		// a second session's streamer, with a console of its own
		CRTGDBControl_7_2 otherControl = new CRTGDBControl_7_2(session, config, new CRTCommandFactory());
		// Built directly with a console name of its own. The finally block removes that console
		// and disposes the streamer so neither lingers into later tests.
		ConsoleStreamer other = new ConsoleStreamer(null, "other Debug messages", new StubMsgServer(0), otherControl);
		try {
			send(msgService.getConsoleStreamer(), "Nc: for the first console\r\n");
			MessageConsole first = msgService.getConsoleStreamer().getConsole();
			assertTrue(TestWorkbench.waitFor(() -> first.getDocument().get().contains("for the first console"), 10_000));
			assertFalse(other.getConsole().getDocument().get().contains("for the first console"));
		} finally {
			ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new org.eclipse.ui.console.IConsole[] { other.getConsole() });
			other.dispose();
		}
	}

	static void send(ConsoleStreamer streamer, String text) {
		// text.length() is passed as the byte count, which is correct only for single-byte text
		// such as the ASCII lines sent here.
		streamer.bufferReceived(text.getBytes(), text.length());
	}

	@Test
	void theLicenceErrorOfTheStubShowsItsText() throws Exception {
		// 30 is the full byte length of this line, including the trailing \r\n, so the whole line
		// is delivered.
		msgService.getConsoleStreamer().bufferReceived("Ee: 5: probe: Eg(-1). no key\r\n".getBytes(), 30);
		String details = stubErrorDialogText();
		assertTrue(details.contains("No valid licence for the debug probe: no key"), details);
	}

	@Test
	void theErrorStatusHandlerShowsTheStatusAndGivesThePressedButton() throws Exception {
		IStatus status = new Status(IStatus.WARNING, Activator.PLUGIN_ID, 1, "probe not answering", null);
		IStatusHandler handler = DebugPlugin.getDefault().getStatusHandler(status);
		Object[] answer = new Object[1];
		// handleStatus opens a dialog and waits for it to close, so it runs asynchronously on the
		// UI thread while this thread finds the Warning shell and presses OK. answer is an array
		// so the lambda can store into it; it receives either the returned status or the
		// CoreException.
		Display.getDefault().asyncExec(() -> {
			try {
				answer[0] = handler.handleStatus(status, null);
			} catch (CoreException e) {
				answer[0] = e;
			}
		});
		assertTrue(TestWorkbench.waitFor(() -> findShell("Warning") != null, 10_000));
		String text = TestWorkbench.ui(() -> {
			Shell dialog = findShell("Warning");
			String texts = texts(dialog);
			pressButton(dialog, "OK");
			return texts;
		});
		assertTrue(text.contains("probe not answering"), text);
		assertTrue(TestWorkbench.waitFor(() -> answer[0] != null, 10_000));
		// The handler returns a status whose code is the id of the pressed button, OK_ID in this
		// case.
		assertEquals(IDialogConstants.OK_ID, ((IStatus) answer[0]).getCode());
	}

	/** The texts of the stub's error dialog once it shows, which is then closed with Yes. */
	private static String stubErrorDialogText() throws Exception {
		// Waits up to 10 seconds for a visible shell with this title. It then reads the shell's
		// texts and presses Yes in a single UI-thread call, so the dialog cannot close between the
		// two steps.
		assertTrue(TestWorkbench.waitFor(() -> findShell("Debug stub errors") != null, 10_000));
		return TestWorkbench.ui(() -> {
			Shell dialog = findShell("Debug stub errors");
			String text = texts(dialog);
			pressButton(dialog, "Yes");
			return text;
		});
	}

	private static LocalConsoleSaveAction saveAction(MessageConsole console) {
		// Returns null while the console view is not open or its current page is not yet a
		// page-book page, which the caller's waitFor treats as not ready.
		PageBookView view = (PageBookView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(IConsoleConstants.ID_CONSOLE_VIEW);
		if (view == null || !(view.getCurrentPage() instanceof IPageBookViewPage)) {
			return null;
		}
		// Searches the toolbar of the view's current page, which belongs to whichever console is
		// shown; this is why the test shows its own console first.
		for (IContributionItem item : ((IPageBookViewPage) view.getCurrentPage()).getSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() instanceof LocalConsoleSaveAction) {
				return (LocalConsoleSaveAction) ((ActionContributionItem) item).getAction();
			}
		}
		return null;
	}

	private static Shell findShell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			// Only visible shells count, so a dialog that is closed but not yet disposed is not
			// found again.
			if (title.equals(shell.getText()) && shell.isVisible()) {
				return shell;
			}
		}
		return null;
	}

	private static void pressButton(Composite parent, String label) {
		for (Control c : parent.getChildren()) {
			// Mnemonic ampersands are removed before comparing, so a button labelled &Yes matches
			// Yes.
			if (c instanceof Button && label.equals(((Button) c).getText().replace("&", ""))) {
				((Button) c).notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
				return;
			}
			if (c instanceof Composite) {
				pressButton((Composite) c, label);
			}
		}
	}

	/**
	 * Gathers the text of every Label and every List item, depth first and one per line. Other
	 * widgets, such as buttons and text fields, add nothing.
	 */
	private static String texts(Composite parent) {
		StringBuilder sb = new StringBuilder();
		for (Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Label) {
				sb.append(((org.eclipse.swt.widgets.Label) c).getText()).append('\n');
			} else if (c instanceof org.eclipse.swt.widgets.List) {
				sb.append(String.join("\n", ((org.eclipse.swt.widgets.List) c).getItems())).append('\n');
			} else if (c instanceof Composite) {
				sb.append(texts((Composite) c));
			}
		}
		return sb.toString();
	}

	private static boolean statusLineShows(String text) {
		// The status line control comes from the internal WorkbenchWindow class. labelsContain
		// searches its CLabel children recursively for the text.
		Control statusLine = ((WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getStatusLineManager().getControl();
		return statusLine instanceof Composite && labelsContain((Composite) statusLine, text);
	}

	private static boolean labelsContain(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			// A CLabel with null text is skipped, so contains is never called on null.
			if (c instanceof CLabel && ((CLabel) c).getText() != null && ((CLabel) c).getText().contains(text)) {
				return true;
			}
			if (c instanceof Composite && labelsContain((Composite) c, text)) {
				return true;
			}
		}
		return false;
	}
}
