/*
 * Checks the debug toolbar's Suspend all and Terminate all buttons and the Restart command on
 * sessions of the sample firmware. The buttons are found by tooltip in any shell and clicked by
 * sending Selection events on the UI thread. Session state comes from DebugAllHelper: containers
 * are queried and resumed on each session's DSF executor. The shared launch configuration is set
 * once before the tests, and every remaining launch is terminated after them.
 */
package com.fenvavio.dsfdebug.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.TestWorkbench;
import com.fenvavio.dsfdebug.dsf.override.LaunchTest;
import com.fenvavio.dsfdebug.example.SampleLaunch;

/**
 * The debug toolbar's Suspend all and Terminate all and the Restart command on sessions of the sample
 * firmware in the example's workbench, launched behind the licence check (needs a display and gdb-multiarch).
 */
@SuppressWarnings("restriction")
class ToolbarTest {

	static final String SUSPEND_ALL = "Suspend all debug sessions";
	static final String TERMINATE_ALL = "Terminate all debug sessions";
	/**
	 * Command ids, run through the handler service or checked through the command service.
	 */
	static final String RESTART = "com.fenvavio.dsfdebug.commands.restart";
	static final String RESUME = "org.eclipse.debug.ui.commands.Resume";

	@BeforeAll
	static void openWorkbench() throws Exception {
		TestWorkbench.start();
		// LaunchTest.launch reads this configuration, so it must be set before any test launches.
		LaunchTest.config = SampleLaunch.create();
	}

	@AfterAll
	static void closeWorkbench() throws Exception {
		// Terminates every launch in the launch manager, including any a failed test left behind.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			launch.terminate();
		}
		TestWorkbench.stop();
	}

	static GdbLaunch launch() throws Exception {
		return LaunchTest.launch();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		LaunchTest.waitFor(condition);
	}

	/** Whether every container of the launch's session is suspended; null when it has none. */
	static Boolean suspended(GdbLaunch launch) throws Exception {
		DsfSession session = launch.getSession();
		IContainerDMContext[] containers = DebugAllHelper.getContainers(session);
		// all starts false when there are no containers, but that case returns null instead, so
		// callers can tell "no containers yet" apart from "running".
		boolean all = containers.length > 0;
		for (IContainerDMContext container : containers) {
			// Run-control state is read on the session's executor, the thread DSF services run on;
			// get() blocks until the answer arrives.
			all &= session.getExecutor().submit(() -> DebugAllHelper.getRunControl(session).isSuspended(container)).get();
		}
		return containers.length > 0 ? all : null;
	}

	static void resume(GdbLaunch launch) {
		DsfSession session = launch.getSession();
		for (IContainerDMContext container : DebugAllHelper.getContainers(session)) {
			// The request monitor's result is not awaited; callers poll suspended until the
			// containers report running.
			session.getExecutor().execute(() -> DebugAllHelper.getRunControl(session).resume(container, new RequestMonitor(ImmediateExecutor.getInstance(), null)));
		}
	}

	static String evaluate(GdbLaunch launch, String expression) throws Exception {
		return LaunchTest.evaluate(launch, expression);
	}

	/** The workbench window's button with the tooltip, in the UI thread. */
	static ToolItem button(String tooltip) {
		// Searches every shell and returns the first tool item with an equal tooltip; throws when
		// none has it.
		for (Control shell : Display.getDefault().getShells()) {
			ToolItem item = button(shell, tooltip);
			if (item != null) {
				return item;
			}
		}
		throw new IllegalStateException("no button " + tooltip);
	}

	static ToolItem button(Control control, String tooltip) {
		if (control instanceof ToolBar) {
			for (ToolItem item : ((ToolBar) control).getItems()) {
				if (tooltip.equals(item.getToolTipText())) {
					return item;
				}
			}
		}
		// Depth-first: a tool bar's own items are checked before the children of any composite.
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			ToolItem item = button(child, tooltip);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	static boolean enabled(String tooltip) throws Exception {
		return TestWorkbench.ui(() -> button(tooltip).getEnabled());
	}

	static void click(String tooltip) throws Exception {
		TestWorkbench.ui(() -> {
			ToolItem item = button(tooltip);
			// A click on a disabled button fails the test instead of sending the event.
			assertTrue(item.getEnabled(), tooltip);
			Event event = new Event();
			event.widget = item;
			item.notifyListeners(SWT.Selection, event);
			return null;
		});
	}

	/** Whether the element is a thread of the launch's session. */
	static boolean isThread(Object element, GdbLaunch launch) {
		return element instanceof IDMVMContext && ((IDMVMContext) element).getDMContext() instanceof IExecutionDMContext
				&& !(((IDMVMContext) element).getDMContext() instanceof IContainerDMContext)
				&& ((IDMVMContext) element).getDMContext().getSessionId().equals(launch.getSession().getId());
	}

	/** Whether the debug context is a thread of the launch's session and Restart is enabled; in the UI thread. */
	static boolean threadIsContext(GdbLaunch launch) {
		// The first element of the active debug context of the active workbench window.
		Object context = ((IStructuredSelection) DebugUITools.getDebugContextManager()
				.getContextService(PlatformUI.getWorkbench().getActiveWorkbenchWindow()).getActiveContext()).getFirstElement();
		return isThread(context, launch) && PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(RESTART).isEnabled();
	}

	@Test
	void suspendAllSuspendsEveryContainerAndTerminateAllEndsEveryLaunch() throws Exception {
		// Two sessions run at once, so the toolbar buttons must act on both.
		GdbLaunch[] launches = { launch(), launch() };
		for (GdbLaunch launch : launches) {
			waitFor(() -> suspended(launch));
		}
		waitFor(() -> enabled(TERMINATE_ALL) && !enabled(SUSPEND_ALL));
		for (GdbLaunch launch : launches) {
			resume(launch);
		}
		// Boolean.FALSE.equals treats null (no containers yet) as not yet running.
		waitFor(() -> Boolean.FALSE.equals(suspended(launches[0])) && Boolean.FALSE.equals(suspended(launches[1])) && enabled(SUSPEND_ALL));

		click(SUSPEND_ALL);
		for (GdbLaunch launch : launches) {
			waitFor(() -> suspended(launch));
		}
		waitFor(() -> !enabled(SUSPEND_ALL) && enabled(TERMINATE_ALL));

		click(TERMINATE_ALL);
		// Also waits until no child process of this JVM is still alive, so the debugger processes
		// have ended too.
		waitFor(() -> Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches()).allMatch(ILaunch::isTerminated)
				&& ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
		assertEquals(0, DsfSession.getActiveSessions().length);
		waitFor(() -> !enabled(SUSPEND_ALL) && !enabled(TERMINATE_ALL));
	}

	@Test
	void oneSessionGivesTheButtonsItsStateAndRestartsWhileRunning() throws Exception {
		GdbLaunch launch = launch();
		try {
			// Waits until the program counter is at main, shown as 0x1c <main>.
			waitFor(() -> suspended(launch) && evaluate(launch, "$pc").endsWith("0x1c <main>"));
			waitFor(() -> enabled(TERMINATE_ALL) && !enabled(SUSPEND_ALL));
			// Sets r0 so the restart's reset shows: after Restart, r0 must read 0 again.
			evaluate(launch, "$r0 = 0x1234");
			// the Debug view selects the suspended thread: the debug context
			waitFor(() -> TestWorkbench.ui(() -> threadIsContext(launch)));
			TestWorkbench.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(RESUME, null));
			waitFor(() -> Boolean.FALSE.equals(suspended(launch)) && enabled(SUSPEND_ALL));
			// the Debug view has taken in the running state: the thread stays, selected, while the target runs
			waitFor(() -> TestWorkbench.ui(() -> {
				Tree debugView = (Tree) ((AbstractDebugView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.findView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer().getControl();
				TreeItem thread = TestWorkbench.find(debugView.getItems(), row -> isThread(row.getData(), launch));
				return thread != null && thread.getText().endsWith(" (Running)");
			}));
			assertTrue(TestWorkbench.ui(() -> threadIsContext(launch)));
			// Restart is run while the target is running, with the running thread still selected.
			TestWorkbench.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(RESTART, null));
			// -exec-run: the stub has reset the core, and the program stops at main again
			waitFor(() -> suspended(launch) && evaluate(launch, "$pc").endsWith("0x1c <main>") && "0".equals(evaluate(launch, "$r0")));
			waitFor(() -> !enabled(SUSPEND_ALL) && enabled(TERMINATE_ALL));
		} finally {
			launch.terminate();
		}
	}
}
