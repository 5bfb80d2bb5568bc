/*
 * Manages one message console for a launch, with four output streams indexed by message level,
 * each colored on the UI thread. The console is created lazily by getMessageConsole and registered
 * with the console manager. As a launch listener, the manager closes and unregisters the console
 * when its launch is removed, and marks it terminated when the launch terminates. print routes
 * text to the stream for the given level and drops it once the console is closed.
 */
package com.fenvavio.dsfdebug.dsf.console;

import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.general.Utils;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

class ConsoleDisplayMgr implements ILaunchesListener2 {

	private static final String EMPTY_STRING = "";
	public static final int iMSG_NORMAL = 0;
	public static final int iMSG_INFORMATION = 1;
	public static final int iMSG_WARNING = 2;
	public static final int iMSG_ERROR = 3;
	public static final int DEFAULT_COLOR = -1;
	/**
	 * Indexed by message level (the iMSG_ constants): normal, information, warning, error. The
	 * array length (4) also sets the number of streams; DEFAULT_COLOR leaves a stream's color
	 * unset.
	 */
	private static final int iMsgColor[] = new int[] { SWT.COLOR_DARK_GREEN, DEFAULT_COLOR, SWT.COLOR_DARK_YELLOW, SWT.COLOR_RED };

	/**
	 * The streams of this manager's console; null once the console is closed.
	 */
	private MessageConsoleStream msgConsoleStream[];
	
	/**
	 * Brings the console view forward on the console the debug UI associates with the given
	 * process.
	 */
	public static void displayConsoleView(final IProcess process) {
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(DebugUITools.getConsole(process));
	}

	private String fTitle = null;
	private CRTMessageConsole fMsgConsole = null;
	private final ILaunch fLaunch;

	public ConsoleDisplayMgr(ILaunch launch, String messageTitle) {
		fLaunch = launch;
		fTitle = messageTitle;
		Utils.displayConsoleView();
		
		// The runnable captures this local array rather than the field, so it still colors these
		// streams if close nulls the field before the runnable runs.
		final MessageConsoleStream streams[] = new MessageConsoleStream[iMsgColor.length];
		msgConsoleStream = streams;
		for (int i = 0; i < iMsgColor.length; i++) {
			streams[i] = getMessageConsole().newMessageStream();
		}
		// Display.getCurrent and setColor need the UI thread, so the coloring is posted there and
		// may happen after the constructor returns.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < iMsgColor.length; i++) {
					if (iMsgColor[i] != DEFAULT_COLOR) {
						Color color = Display.getCurrent().getSystemColor(iMsgColor[i]);
						streams[i].setColor(color);
					}
				}
			}
		});
		addListeners();
	}

	private void addListeners() {
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}

	/**
	 * The manager unregisters first, so no later launch event can call close again on a disposed
	 * manager.
	 */
	public void dispose() {
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		close();
	}

	public void close() {
		// After close, the next getMessageConsole call creates and registers a new console, and
		// nothing more is printed.
		if (fMsgConsole != null) {
			ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { fMsgConsole });
			fMsgConsole = null;
			msgConsoleStream = null;
		}
	}

	public void clear() {
		IDocument document = fMsgConsole.getDocument();
		if (document != null) {
			document.set(EMPTY_STRING);
		}
	}

	private void createMessageConsole(String title) {
		fMsgConsole = new CRTMessageConsole(title, ProductConfiguration.getProductImageDescriptor(0));
		// Registering the console is what makes it appear in the console view.
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { fMsgConsole });
	}

	public MessageConsole getMessageConsole() {
		if (fMsgConsole == null) {
			createMessageConsole(fTitle);
		}
		return fMsgConsole;
	}

	public void print(int type, String msg) {
		// Null text, or a console that has been closed, makes print return without output.
		if (msg == null) {
			return;
		} else if (msgConsoleStream == null) {
			return;
		}
		
		// An out-of-range level is clamped into 0..3. For example, a level of 7 goes to the error
		// stream (3) and -2 to the normal stream (0).
		type = Math.min(type, iMsgColor.length - 1);
		type = Math.max(type, 0);
		msgConsoleStream[type].print(msg);
	}

	public void println(int type, String msg) {
		print(type, msg + "\n");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesRemoved(org.eclipse.debug.core.ILaunch[])
	 */
	@Override
	public void launchesRemoved(ILaunch[] launches) {
		// Launches are matched by identity. A manager built with a null launch never closes on
		// launch events.
		if (fLaunch != null) {
			for (ILaunch launch : launches) {
				if (launch == fLaunch) {
					close();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesAdded(org.eclipse.debug.core.ILaunch[])
	 */
	@Override
	public void launchesAdded(ILaunch[] launches) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesChanged(org.eclipse.debug.core.ILaunch[])
	 */
	@Override
	public void launchesChanged(ILaunch[] launches) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.ILaunchesListener2#launchesTerminated(org.eclipse.debug.core.ILaunch[])
	 */
	@Override
	public void launchesTerminated(ILaunch[] launches) {
		// Termination only renames the console; it stays registered and its streams keep printing
		// until the launch is removed.
		if (fLaunch != null) {
			for (ILaunch launch : launches) {
				if (launch == fLaunch) {
					if (fMsgConsole != null) {
						fMsgConsole.setTerminated();
					}
				}
			}
		}
	}

}
