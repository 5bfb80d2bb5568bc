/*
 * Drives the ruler's hardware-breakpoint toggle the way the workbench runs it and follows the
 * effect into a live GDB session. The single test launches the sample configuration, opens
 * firmware.s in the default text editor and toggles at LOOP_LINE on the UI thread. It then checks
 * that the breakpoint manager holds one hardware line breakpoint, that GDB lists it as a hw
 * breakpoint and that resuming stops at loop. A second toggle at the same line removes the
 * breakpoint from both the manager and GDB, and the finally block terminates the launch even when
 * an assertion fails.
 */
package com.fenvavio.dsfdebug.dsf.hwbkpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.debug.core.model.ICLineBreakpoint;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.TestWorkbench;
import com.fenvavio.dsfdebug.dsf.override.LaunchTest;
import com.fenvavio.dsfdebug.example.SampleLaunch;

/**
 * The ruler action "Toggle Hardware Breakpoint" in the text editor of the firmware's source, with a session
 * suspended at main (launched behind the licence check; needs a display and gdb-multiarch).
 */
class HardwareBreakpointTest {

	/** The line of "loop:" in firmware.s, 0-based as the ruler counts. */
	static final int LOOP_LINE = 26;

	/**
	 * Only the workbench and the configuration are set up here; the launch itself is made inside
	 * the test so that its finally block can terminate it.
	 */
	@BeforeAll
	static void openWorkbench() throws Exception {
		TestWorkbench.start();
		LaunchTest.config = SampleLaunch.create();
	}

	@AfterAll
	static void closeWorkbench() throws Exception {
		TestWorkbench.stop();
	}

	/** A click in the ruler at the line, then the ruler menu's action, as the workbench runs it. */
	static void toggleAt(ITextEditor editor, int line) {
		// A fresh delegate is made for each toggle, bound to the editor by setActiveEditor and
		// disposed after its single run.
		RulerHardwareBreakpointActionDelegate delegate = new RulerHardwareBreakpointActionDelegate();
		// setActiveEditor and run both take an IAction, and an empty anonymous Action fills that
		// argument.
		IAction action = new Action() {
		};
		delegate.setActiveEditor(action, editor);
		// getLinePixel gives the top of the line, 0-based like LOOP_LINE. One pixel below that
		// top, the recorded click falls inside the line and not on the edge it shares with the
		// line above.
		StyledText text = (StyledText) editor.getAdapter(Control.class);
		((CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class)).setLocationOfLastMouseButtonActivity(0, text.getLinePixel(line) + 1);
		delegate.run(action);
		delegate.dispose();
	}

	/**
	 * Sends a raw -break-list MI command and returns the whole reply as text, so callers can only
	 * check it with substring tests.
	 */
	static String breakList(GdbLaunch launch) throws Exception {
		IGDBControl control = LaunchTest.service(launch, IGDBControl.class);
		MIInfo info = LaunchTest.run(launch, rm -> control.queueCommand(new MICommand<MIInfo>(control.getContext(), "-break-list"), rm));
		return info.toString();
	}

	@Test
	void rulerActionTogglesHardwareBreakpoint() throws Exception {
		// This is the workspace-wide manager, so the count of 1 below requires that no other
		// breakpoint exists when the test starts.
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		GdbLaunch launch = LaunchTest.launch();
		try {
			LaunchTest.waitSuspendedAtMain(launch);
			// IDE.openEditor must run on the UI thread, so TestWorkbench.ui runs it there and
			// hands back the editor.
			ITextEditor editor = TestWorkbench.ui(() -> (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
					ResourcesPlugin.getWorkspace().getRoot().getProject(SampleLaunch.PROJECT).getFile("firmware.s"), "org.eclipse.ui.DefaultTextEditor"));
			TestWorkbench.ui(() -> {
				toggleAt(editor, LOOP_LINE);
				return null;
			});
			IBreakpoint[] breakpoints = manager.getBreakpoints();
			assertEquals(1, breakpoints.length);
			ICLineBreakpoint breakpoint = (ICLineBreakpoint) breakpoints[0];
			assertEquals(LOOP_LINE + 1, breakpoint.getLineNumber());
			assertEquals(ICBreakpointType.HARDWARE, breakpoint.getType());
			// GDB holds it as a hardware breakpoint, and the probe stops there
			LaunchTest.waitFor(() -> breakList(launch).contains("type=\"hw breakpoint\""));
			IRunControl runControl = LaunchTest.service(launch, IRunControl.class);
			// Resuming from main runs until the new breakpoint hits. waitFor then polls $pc, which
			// GDB prints with the symbol in angle brackets, until the text ends with <loop>.
			LaunchTest.<Object>run(launch, rm -> runControl.resume(LaunchTest.container(launch), rm));
			LaunchTest.waitFor(() -> LaunchTest.evaluate(launch, "$pc").endsWith("<loop>"));

			TestWorkbench.ui(() -> {
				toggleAt(editor, LOOP_LINE);
				return null;
			});
			// The manager is checked at once, but GDB's copy is only waited for, by polling until
			// -break-list shows no bkpt= entry.
			assertEquals(0, manager.getBreakpoints().length);
			LaunchTest.waitFor(() -> !breakList(launch).contains("bkpt="));
		} finally {
			LaunchTest.terminate(launch);
		}
	}
}
