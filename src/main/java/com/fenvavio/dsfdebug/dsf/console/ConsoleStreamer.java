/*
 * Parses text that arrives from the stub message server or from a stream monitor, one line at a
 * time. A line may start with a two-character code and a ':' or '.' at position 2 or 4. The code
 * decides whether the line is printed to the launch's console (and at which level), shown on the
 * status line, or added to an error batch. The raw text goes to registered IConsoleListeners
 * before parsing. Errors are collected without duplicates under errorSync. Each handled chunk
 * schedules a UI job 250 ms later, which takes the batch, shows a dialog, and may terminate the
 * launch and kill the probe server processes. Preferences are read at construction and again on
 * any preference change.
 */
package com.fenvavio.dsfdebug.dsf.console;

import com.fenvavio.debugcommon.emulator.client.RedlinkServerClient;
import com.fenvavio.debugcommon.stub.IStubServerListener;
import com.fenvavio.debugcommon.stub.StubMsgServer;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.general.ProcessUtils;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.GDBRunControl_7_0;
import org.eclipse.cdt.dsf.gdb.service.GDBRunControl_7_0_NS;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.progress.UIJob;

public class ConsoleStreamer implements IStreamListener, IStubServerListener, IPropertyChangeListener {
	/**
	 * A C, O or N line whose text equals this, ignoring case, is not printed.
	 */
	private static final String MONITOR_COMMAND_COMPLETED = "monitor command completed.";
	private static final String TRACE_ID = Activator.getDefault().getPluginID() + ".dsf.console";

	/**
	 * getNotifier returns a new instance for each message. The fields carry the current listener
	 * and message into run through SafeRunner, so an exception from one listener is logged and the
	 * remaining listeners still get the message.
	 */
	class ConsoleNotifier implements ISafeRunnable {
		private IConsoleListener fListener;
		private String fMsg;

		@Override
		public void handleException(Throwable exception) {
			DebugPlugin.log(exception);
		}

		public void notifyMessageReceived(String msg) {
			if (msg == null) {
				return;
			}
			fMsg = new String(msg);
			// Iterating a snapshot means listeners added or removed during delivery do not affect
			// this round.
			Object copiedListeners[] = listenerList.getListeners();
			for (Object copiedListener : copiedListeners) {
				fListener = (IConsoleListener) copiedListener;
				SafeRunner.run(this);
			}
			fListener = null;
			fMsg = null;
		}

		@Override
		public void run() throws Exception {
			fListener.messageReceived(fMsg);
		}
	}

	private static final String extendedStatus[];

	static {
		// Six entries, indexed by iNORMAL..iPOLLING_ERROR (0..5). handleExtended prefixes the
		// chosen entry to an X line's text.
		extendedStatus = new String[] { Messages.getString("ConsoleStreamer.5"), 
				Messages.getString("ConsoleStreamer.6"), Messages.getString("ConsoleStreamer.7"), Messages.getString("ConsoleStreamer.8"), Messages.getString("ConsoleStreamer.9"), Messages.getString("ConsoleStreamer.10") };
	}

	/**
	 * Indices into extendedStatus, chosen by the second character of an X line.
	 */
	private static final int iNORMAL = 0;
	private static final int iLOCKED = 1;
	private static final int iRESET = 2;
	private static final int iSLEEPING = 3;
	private static final int iSTALLED = 4;
	private static final int iPOLLING_ERROR = 5;
	
	private static final String EMPTY_STRING = "";

	/**
	 * Bit flags combined for each line. iIsError marks the status-line message as an error; the
	 * other three choose the status line, the launch console, and bringing the console view
	 * forward.
	 */
	private static final int iNone = 0x0;
	private static final int iIsError = 0x1;
	private static final int iShowInStatus = 0x2;
	private static final int iShowInConsole = 0x4;
	private static final int iShowMainConsole = 0x8;

	/**
	 * Splits on "\n" or "\r\n". A lone "\r" does not split, and a trailing "\r" is removed later
	 * by trim.
	 */
	private static final String splitPattern = "\n|\r\n";

	/**
	 * Marker looked for in error text by mapMessage.
	 */
	private static final String LICENSE_ERROR = "Eg(-1).";

	protected ListenerList<IConsoleListener> listenerList = new ListenerList<IConsoleListener>();

	private ConsoleDisplayMgr consoleMgr = null;

	private String title;
	
	/**
	 * Set once the user has chosen to terminate from the error dialog. After that, later batches
	 * are taken and discarded without a dialog.
	 */
	private boolean forceTerminate = false;
	
	/**
	 * Guards errorStatus and errorList, which are filled by the thread handling stream text and
	 * emptied by the UI job.
	 */
	private final Object errorSync = new Object();
	private UIJob errorJob = null;
	private MultiStatus errorStatus = null;
	/**
	 * Holds the messages already in errorStatus so that repeated lines in one batch are dropped.
	 */
	private List<String> errorList = null;
	private boolean reportErrors = true;

	private boolean streamAll = false;
	private boolean showExtended = false;
	private boolean showProgressInLog = false;
	private boolean displayConsole = false;
	
	private StubMsgServer stubMsgServer = null;
	private StubCommandReplyHandler commandReplyHandler;
	private final ICommandControlService fCommandControl;
	private DebugProgressHandler progressHandler = null;
	private IMIRunControl fRunControl;
	private DsfServicesTracker fTracker;
	private ILaunch launch;
	
	/**
	 * init runs first, so preferences, the progress handler and the error job exist before this
	 * object is registered with the message server. The run control is looked up through a tracker
	 * on the command control's DSF session, and is used only to flush its cache after an error
	 * dialog.
	 */
	public ConsoleStreamer(ILaunch launch, String name, StubMsgServer msgServer, ICommandControlService commandControl) {
		init(name);
		stubMsgServer = msgServer;
		stubMsgServer.addListener(this);
		fCommandControl = commandControl;
		this.launch = launch;
		fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), commandControl.getSession().getId());
		fRunControl = fTracker.getService(IMIRunControl.class);
		commandReplyHandler = new StubCommandReplyHandler(this, fCommandControl);
		if (consoleMgr != null) {
			consoleMgr.close();
			consoleMgr = null;
		}
		consoleMgr = new ConsoleDisplayMgr(launch, title);
	}
	
	public void addCommandReplyHandler(IStubCommandReply replyHandler) {
		commandReplyHandler.addReplyHandler(replyHandler);
	}

	public synchronized void addListener(IConsoleListener listener) {
		listenerList.add(listener);
	}

	private void addStoreListeners() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.addPropertyChangeListener(this);
	}

	/**
	 * Each part from splitMessage becomes its own error status. The first part that starts a batch
	 * is also the MultiStatus message. Parts already in the batch are traced and skipped. Nothing
	 * is collected while reportErrors is false.
	 */
	private void addToStatus(String errCode, String errTxt) {
		if (reportErrors) {
			String id = Activator.getDefault().getPluginID();
			String subMsg[] = splitMessage(errTxt);
			synchronized (errorSync) {
				for (int i = 0; i < subMsg.length; i++) {
					if (errorStatus == null) {
						errorStatus = new MultiStatus(id, 0, subMsg[i], null);
						errorList = new ArrayList<String>();
					}
					if (!errorList.contains(subMsg[i])) {
						Status status = new Status(Status.ERROR, id, 0, subMsg[i], null);
						errorStatus.add(status);
						errorList.add(subMsg[i]);
					} else {
						Reporter.trace(TRACE_ID, "Discarding:" + subMsg[i]);
					}
				}
			}
		}
	}

	public void bufferReceived(byte[] buffer, int bufferLength) {
		// The bytes are decoded with the platform default charset.
		String msgs = new String(buffer, 0, bufferLength);
		handleStream(msgs);
	}

	/**
	 * The message server listener is removed before the server is killed, so no further callbacks
	 * arrive. Console listeners and the preference listener are removed last.
	 */
	public void dispose() {
		if (progressHandler != null) {
			progressHandler.dispose();
			progressHandler = null;
		}
		if (stubMsgServer != null) {
			stubMsgServer.removeListener(this);
			stubMsgServer.kill();
			stubMsgServer = null;
		}
		if (commandReplyHandler != null) {
			commandReplyHandler.dispose();
			commandReplyHandler = null;
		}
		if (fTracker != null) {
			fTracker.dispose();
			fTracker = null;
		}
		
		if (listenerList != null) {
			Object listeners[] = listenerList.getListeners();
			for (Object listener : listeners) {
				listenerList.remove(listener);
			}
		}

		removeStoreListeners();
	}

	protected void fireMessageReceived(String msg) {
		getNotifier().notifyMessageReceived(msg);
	}

	public boolean getErrorReporting() {
		return reportErrors;
	}

	protected ConsoleNotifier getNotifier() {
		return new ConsoleNotifier();
	}

	/**
	 * The first ':' is used if there is one, otherwise the first '.'. It is accepted only at index
	 * 2 or 4. For example, "Pr: 45%" gives 2, while "hello: x" gives 5 and so -1; a '.' is not
	 * tried when a ':' exists anywhere.
	 */
	private int getSeperatorPos(String msg) {
		int sep;
		sep = msg.indexOf(':');
		if (sep < 0) {
			sep = msg.indexOf('.');
		}
		if (sep != 2 && sep != 4) {
			return -1;
		}
		return sep;
	}
	
	/**
	 * A second character not listed here falls back to the iNORMAL entry.
	 */
	private String handleExtended(char subType, String statusMsg) {
		int msgid = iNORMAL;
		switch (subType) {
		case 'c':
			msgid = iNORMAL;
			break;
		case 'l':
			msgid = iLOCKED;
			break;
		case 'r':
			msgid = iRESET;
			break;
		case 's':
			msgid = iSLEEPING;
			break;
		case 'w':
			msgid = iSTALLED;
			break;
		case 'e':
			msgid = iPOLLING_ERROR;
			break;
		}
		return extendedStatus[msgid] + statusMsg;
	}

	/**
	 * The whole line must match. For example, "Nc:12: text: Ew(3) detail" matches with group 2
	 * "Ew(3) detail". Only a match or no match is used by handleStream.
	 */
	Pattern fSubMessagePattern = Pattern.compile("([A-Z][a-z]:[0-9]+):.*: ([EW][a-z]\\([0-9]+\\).*)");

	private String findSubMessage(final String statusMsg) {
		Matcher m = fSubMessagePattern.matcher(statusMsg);
		if (m.matches()) {
			return m.group(2);
		}
		return null;
	}

	public void handleStream(String msgs) {
		
		fireMessageReceived(msgs);
		Reporter.trace(TRACE_ID, msgs);
		
		// Read once per chunk, straight from the preference helper rather than the cached fields.
		boolean warningAsNote = warningsAsNotes();

		int flags;
		// Carried across lines and chunks within this call. A coded line resets it to iNone, but
		// "Os" and "Nc" lines set it to iShowInConsole, so following lines without a code are
		// printed too.
		int flagsDefault = 0;
		String msgList[] = Pattern.compile(splitPattern).split(msgs);
		for (String element : msgList) {
			String text = element.trim();
			if (text == null || text.equals(EMPTY_STRING)) {
				continue;
			}
			int type = IMessageProvider.NONE;
			flags = flagsDefault;
			
			// streamAll replaces the carried default so that every line is at least printed to the
			// console.
			if (streamAll) {
				flags = iShowInConsole;
			}
			int sepPos = getSeperatorPos(text);
			// With no separator, msgStart is 0 and statusMsg is the whole trimmed line, which then
			// takes the default branch.
			int msgStart = sepPos + 1;
			char sep = ' ';
			if (sepPos > 0) { 
				sep = text.charAt(sepPos);
			}
			
			String statusMsg = text.substring(msgStart).trim();

			switch (sep) {
			case ':':
			case '.':
				// sepPos is at least 2 on this path, so both characters exist.
				char subType = text.charAt(1);
				char mainType = text.charAt(0);
				String subMessage;
				switch (mainType) {
				case 'X':
					flagsDefault = iNone;
					if (showExtended) {
						flags |= iShowInStatus;
						statusMsg = handleExtended(subType, statusMsg);
					}
					break;
				case 'P':
					flagsDefault = iNone;
					if (showProgressInLog) {
						flags |= iShowInConsole;
					}
					break;
				case 'C':
				case 'O':
				case 'N':
					flagsDefault = iNone;
					if (mainType == 'O') {
						if (subType == 's') {
							flagsDefault = iShowInConsole;
						}
					}
					if (mainType == 'N') {
						if (subType == 'c') {
							flagsDefault = iShowInConsole;
						}
					}
					// A C, O or N line that embeds an E or W code is treated as an error, not as
					// information.
					subMessage = findSubMessage(text);
					if (subMessage != null) {
						type = IMessageProvider.ERROR;
						flags = handleError(text, flags, msgStart);
					} else {
						if (mainType == 'C' && statusMsg.startsWith("v")) {
							// Drops the first two characters. For example, "v 1.2" becomes "1.2",
							// and a lone "v" becomes "".
							statusMsg = statusMsg.substring(Math.min(2, statusMsg.length()));
						}
						if (!statusMsg.equalsIgnoreCase(MONITOR_COMMAND_COMPLETED)) {
							flags |= iShowInConsole;
							type = IMessageProvider.INFORMATION;
						}
					}
					break;
				case 'E':
					flagsDefault = iNone;
					type = IMessageProvider.ERROR;
					// handleError adds the error to the batch and sets the error, status-line and
					// console flags.
					flags = handleError(text, flags, msgStart);
			        // Drop the leading error code from the console text
					int space = statusMsg.indexOf(' ');
					// For example, "17 Link lost" becomes "Link lost"; a single word is kept as it
					// is.
					if (space > 0) {
			    		statusMsg = statusMsg.substring(space).trim();
			        }
					break;
				case 'W':
					flagsDefault = iNone;
					Reporter.trace(TRACE_ID, statusMsg);
					// Both branches print the line; only the level, and so the stream color,
					// differs.
					if (warningAsNote) {
						type = IMessageProvider.INFORMATION;
						flags |= iShowInConsole;
					} else {
						type = IMessageProvider.WARNING;
						flags |= iShowInConsole;
					}
					break;
				case 'S':
					flagsDefault = iNone;
					// Every S line goes to the status line flagged as an error. Only "S+" carries
					// text and brings the console view forward; other S lines pass null.
					statusMsg = null;
					if (subType == '+') {
						flags |= iShowMainConsole;
						statusMsg = Messages.getString("ConsoleStreamer.1");
					}
					flags |= iIsError | iShowInStatus;
					break;
				case 'L':
					flagsDefault = iNone;
					flags |= iShowInConsole;
					break;
				}
				break;
			default:
				// A line with no recognized code, including one whose code letter has no case
				// above, keeps the carried default plus the streamAll setting.
				flags |= streamAll? iShowInConsole : iNone;
				break;
			}

			// IMessageProvider's NONE, INFORMATION, WARNING and ERROR are 0..3, so type picks the
			// matching ConsoleDisplayMgr stream.
			if ((flags & iShowInConsole) != 0) {
				consoleMgr.println(type, statusMsg);
			}
			if ((flags & iShowInStatus) != 0) {
				Reporter.statusMessage(statusMsg, (flags & iIsError) == iIsError);
			}
			if ((flags & iShowMainConsole) != 0) {
				showMainConsole();
			}
		}
		// The job is scheduled after every chunk, even one that added no errors.
		reportErrors();
	}

	private int handleError(String text, int flags, int msgStart) {
		String errTxt;
		String errCode;
		flags |= iIsError | iShowInStatus | iShowInConsole;
		errTxt = text.substring(msgStart).trim();
		// For a separator at index 2, msgStart is 3 and errCode is the two-character code. For
		// example, "Eb: bad" gives errCode "Eb" and errTxt "bad".
		errCode = text.substring(0, msgStart - 2);
		addToStatus(errCode, mapMessage(errTxt));
		return flags;
	}

	private void init(String name) {
		title = name;
		// Clears the status line as an error message before anything is parsed.
		Reporter.statusMessage(EMPTY_STRING, true);
		initFromPrefs();
		addStoreListeners();
		progressHandler = new DebugProgressHandler(this);
		
		// One job is created here and rescheduled for every chunk.
		errorJob = new UIJob("Error reporter") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
    				// With this preference set, every job run shows the console view, whether or
    				// not there are errors.
    				if (displayConsole) {
    	           	 	Utils.displayConsoleView();
    	            }
    				MultiStatus errors;
    				synchronized (errorSync) {
    					// The batch is taken out under the lock, which is not held across the dialog and the
    					// termination; errors that come meanwhile start the next batch.
    					errors = errorStatus;
    					errorStatus = null;
    					errorList = null;
    				}
    				if (errors != null) {
    					// Adds an entry naming the launch configuration, so the dialog shows which
    					// session failed.
    					if (launch != null) {
    						String id = Activator.getDefault().getPluginID();
    						String targetInfo = "Debugging context: " + launch.getLaunchConfiguration().getName(); //$NON-NLS-1$
    						Status status = new Status(Status.ERROR, id, 0, targetInfo, null);
    						errors.add(status);
    					}
    					if (!forceTerminate) {
    						int response = Reporter.errorDialog(Messages.getString("ConsoleStreamer.3"), Messages.getString("ConsoleStreamer.4"), errors, MessageDialog.QUESTION, null);
    						// A response of 1 terminates the launch and then kills both server
    						// executables. A failure to kill one is logged and does not stop the
    						// other.
    						if (response == 1) {
    							if (launch != null) {
    								launch.terminate();
    								try {
	    								ProcessUtils.killTask("crt_emu_cm_redlink" + Utils.getExeExtension());
	    							} catch (Exception e) {
	    								Reporter.log(e);
	    							}
	    							try {
	    								ProcessUtils.killTask( RedlinkServerClient.REDLINK_SERVER_EXE);
	    							} catch (Exception e) {
    									Reporter.log(e);
	    							}
	    							forceTerminate = true;
    							} else {
    								Reporter.log(new Status(Status.ERROR, Activator.getDefault().getPluginID(), 0, "Unable to terminate session", null));
    							}
    						}
    						// This runs after either dialog answer. It drops the run control's
    						// cached data for the command context, for the two GDB run control
    						// types only.
    						if (fCommandControl != null) {
    							if (fRunControl instanceof GDBRunControl_7_0) {
    								((GDBRunControl_7_0)fRunControl).flushCache(fCommandControl.getContext());
    							} else if (fRunControl instanceof GDBRunControl_7_0_NS) {
    								((GDBRunControl_7_0_NS)fRunControl).flushCache(fCommandControl.getContext());
    							}
    						}
    					}
    				}
				} catch (Exception e) {
					Activator.getDefault().reportException(e);
				}
				return Status.OK_STATUS;
			}
		};
		// Marking it as a system job keeps it out of the progress UI.
		errorJob.setSystem(true);
	}

	private void initFromPrefs() {
		streamAll = CRTDebugUtils.getStreamAll();
		showExtended = CRTDebugUtils.getShowExtended();
		displayConsole = CRTDebugUtils.getDisplayConsole();
		showProgressInLog = CRTDebugUtils.getShowProgressInLog();
		reportErrors = CRTDebugUtils.getDisplayAsyncErrors();
	}

	private String mapMessage(String message) {
    	int pos;
    	pos = message.indexOf(LICENSE_ERROR);
        // The marker must appear after position 0. For example, "Err Eg(-1). abc" gives pos 4,
        // then 11, and "abc" is inserted into the localized format; a message that starts with the
        // marker is returned unchanged.
        if (pos > 0) {
            pos += LICENSE_ERROR.length();
            String text = Messages.getString("ConsoleStreamer.2");
			return String.format(text, message.substring(pos).trim());
    	}
        return message;
    }
	
	public void propertyChange(PropertyChangeEvent event) {
		// Any change in the plugin's preference store re-reads all five cached settings.
		initFromPrefs();
	}

	public void removeCommandReplyHandler(IStubCommandReply replyHandler) {
		commandReplyHandler.removeReplyHandler(replyHandler);
	}

	public synchronized void removeListener(IConsoleListener listener) {
		listenerList.remove(listener);
	}

	private void removeStoreListeners() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.removePropertyChangeListener(this);
	}
	
	private void reportErrors() {
		// Errors added within the 250 ms delay are shown together in one batch.
		errorJob.schedule(250);
	}

	public void setErrorReporting(boolean mode) {
		this.reportErrors = mode;
	}

	private void showMainConsole() {
		ConsoleDisplayMgr.displayConsoleView(null);
	}

	private String[] splitMessage(String message) {
		// On a match, there are always two parts. For example, "Link lost: Ew(3). Retry later"
		// gives ["Link lost", "Retry later"]. A greedy first group splits at the last such code;
		// with no match, the whole message is returned.
		Matcher m = Pattern.compile("(.*): [A-Z][a-z]\\([0-9]{1,2}\\)\\.(.*)").matcher(message);
		String result[];
		if (m.matches()) {
			result = new String[m.groupCount()];
			for (int i = 0; i < result.length; i++) {
				result[i] = m.group(i + 1).trim();
			}
			return result;
		}
		result = new String[1];
		result[0] = message;
		return result;
	}

	public void streamAppended(String msgs, IStreamMonitor streamMonitor) {
		handleStream(msgs);
	}

	public boolean warningsAsNotes() {
		return CRTDebugUtils.getWarningAsNote();
	}

	/**
	 * It returns null only without a manager. After close, the manager creates and registers a new
	 * console here.
	 */
	public MessageConsole getConsole() {
		if (consoleMgr != null) {
			return consoleMgr.getMessageConsole();
		}
		return null;
	}
}
