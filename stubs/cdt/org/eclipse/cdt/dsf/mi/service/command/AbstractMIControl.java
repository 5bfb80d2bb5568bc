// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.AbstractMIControl: the command control that talks GDB/MI with a debugger process.
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandListener;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * queueCommand() gives each command the next token and tells the command listeners, on the session
 * executor and in queue order. The transmit thread writes "<token><command text>" to the debugger;
 * the receive thread parses its output: a result record ends the command with that token, and its
 * reply holds the out-of-band records received since the previous reply. The command's getResult()
 * is called on the receive thread; its monitor is completed on the executor, failed with the
 * debugger's message on "^error". Every out-of-band record also goes to the event listeners. The
 * error thread drains the debugger's error output.
 */
public abstract class AbstractMIControl extends AbstractDsfService implements IMICommandControl {

	/** IDsfStatusConstants.REQUEST_FAILED */
	private static final int REQUEST_FAILED = 10004;

	private final CommandFactory fCommandFactory;
	private final boolean fUseThreadAndFrameOptions;
	private final MIParser fParser = new MIParser();
	private final List<ICommandListener> fCommandListeners = new CopyOnWriteArrayList<>();
	private final List<IEventListener> fEventListeners = new CopyOnWriteArrayList<>();
	private final BlockingQueue<CommandHandle> fTxCommands = new LinkedBlockingQueue<>();
	private final Map<Integer, CommandHandle> fRxCommands = new ConcurrentHashMap<>();
	private int fTokenIdCounter;
	private volatile boolean fStoppedCommandProcessing;

	private TxThread fTxThread;
	private RxThread fRxThread;
	private ErrorThread fErrorThread;

	public AbstractMIControl(DsfSession session, boolean useThreadAndFrameOptions, CommandFactory factory) {
		super(session);
		fUseThreadAndFrameOptions = useThreadAndFrameOptions;
		fCommandFactory = factory;
	}

	@Override
	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	@Override
	public boolean isActive() {
		return !fStoppedCommandProcessing;
	}

	protected void startCommandProcessing(InputStream inStream, OutputStream outStream) {
		startCommandProcessing(inStream, outStream, null);
	}

	protected void startCommandProcessing(InputStream inStream, OutputStream outStream, InputStream errorStream) {
		fTxThread = new TxThread(outStream);
		fRxThread = new RxThread(inStream);
		fTxThread.start();
		fRxThread.start();
		if (errorStream != null) {
			fErrorThread = new ErrorThread(errorStream);
			fErrorThread.start();
		}
	}

	/** Stops sending; the commands not yet answered fail. */
	protected void stopCommandProcessing() {
		fStoppedCommandProcessing = true;
		if (fTxThread != null)
			fTxThread.interrupt();
		failPendingCommands("Command control is shut down"); //$NON-NLS-1$
	}

	@Override
	public <V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		final CommandHandle handle = new CommandHandle(command, rm);
		if (getExecutor().isInExecutorThread())
			doQueueCommand(handle);
		else
			execute(() -> doQueueCommand(handle));
		return handle;
	}

	private void doQueueCommand(CommandHandle handle) {
		if (!(handle.getCommand() instanceof MICommand)) {
			handle.complete(null, error("Not an MI command: " + handle.getCommand())); //$NON-NLS-1$
			return;
		}
		if (fStoppedCommandProcessing) {
			handle.complete(null, error("Command control is shut down, command not sent: " + handle.getCommand())); //$NON-NLS-1$
			return;
		}
		handle.fTokenId = ++fTokenIdCounter;
		for (ICommandListener listener : fCommandListeners)
			listener.commandQueued(handle);
		fTxCommands.add(handle);
	}

	/** Takes back a command that has not been sent; its monitor is not completed. */
	@Override
	public void removeCommand(final ICommandToken token) {
		execute(() -> {
			if (fTxCommands.remove(token))
				for (ICommandListener listener : fCommandListeners)
					listener.commandRemoved(token);
		});
	}

	@Override
	public void addCommandListener(ICommandListener listener) {
		fCommandListeners.add(listener);
	}

	@Override
	public void removeCommandListener(ICommandListener listener) {
		fCommandListeners.remove(listener);
	}

	@Override
	public void addEventListener(IEventListener listener) {
		fEventListeners.add(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		fEventListeners.remove(listener);
	}

	private void execute(Runnable runnable) {
		try {
			getExecutor().execute(runnable);
		} catch (RejectedExecutionException e) {
			// the session is over
		}
	}

	private static IStatus error(String message) {
		return new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, REQUEST_FAILED, message, null);
	}

	private void failPendingCommands(String message) {
		List<CommandHandle> pending = new ArrayList<>(fRxCommands.values());
		fRxCommands.clear();
		fTxCommands.drainTo(pending);
		for (final CommandHandle handle : pending)
			execute(() -> handle.complete(null, error(message + ": " + handle.getCommand()))); //$NON-NLS-1$
	}

	/** On the receive thread: reads the reply, then completes the command on the executor. */
	private void processCommandDone(final CommandHandle handle, MIOutput output) {
		MIInfo result = null;
		IStatus status = null;
		try {
			result = ((MICommand<?>) handle.getCommand()).getResult(output);
		} catch (RuntimeException e) {
			status = new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, REQUEST_FAILED, "Cannot read the reply to " + handle.getCommand(), e); //$NON-NLS-1$
		}
		if (status == null && MIResultRecord.ERROR.equals(output.getMIResultRecord().getResultClass()))
			status = error(new MIInfo(output).getErrorMsg());
		final MIInfo finalResult = result;
		final IStatus finalStatus = status;
		execute(() -> {
			for (ICommandListener listener : fCommandListeners)
				listener.commandDone(handle, finalResult);
			handle.complete(finalResult, finalStatus);
		});
	}

	private void processEvent(final MIOutput output) {
		execute(() -> {
			for (IEventListener listener : fEventListeners)
				listener.eventReceived(output);
		});
	}

	private class CommandHandle implements ICommandToken {
		private final ICommand<? extends ICommandResult> fCommand;
		private final DataRequestMonitor<? extends ICommandResult> fRequestMonitor;
		int fTokenId;

		CommandHandle(ICommand<? extends ICommandResult> command, DataRequestMonitor<? extends ICommandResult> rm) {
			fCommand = command;
			fRequestMonitor = rm;
		}

		@Override
		public ICommand<? extends ICommandResult> getCommand() {
			return fCommand;
		}

		@SuppressWarnings("unchecked")
		void complete(ICommandResult result, IStatus status) {
			if (fRequestMonitor == null)
				return;
			if (status != null)
				fRequestMonitor.setStatus(status);
			else
				((DataRequestMonitor<ICommandResult>) fRequestMonitor).setData(result);
			fRequestMonitor.done();
		}

		@Override
		public String toString() {
			return fTokenId + fCommand.toString();
		}
	}

	private class TxThread extends Thread {
		private final OutputStream fOutputStream;

		public TxThread(OutputStream outStream) {
			super("MI TX Thread"); //$NON-NLS-1$
			setDaemon(true);
			fOutputStream = outStream;
		}

		@Override
		public void run() {
			try {
				while (!fStoppedCommandProcessing) {
					final CommandHandle handle = fTxCommands.take();
					MICommand<?> command = (MICommand<?>) handle.getCommand();
					IDMContext ctx = command.getContext();
					String groupId = null;
					String threadId = null;
					int frameId = -1;
					IMIContainerDMContext container = DMContexts.getAncestorOfType(ctx, IMIContainerDMContext.class);
					if (command.supportsThreadGroupOption() && container != null)
						groupId = container.getGroupId();
					IMIExecutionDMContext thread = DMContexts.getAncestorOfType(ctx, IMIExecutionDMContext.class);
					// When fUseThreadAndFrameOptions is false, the command goes out with no thread
					// or frame at all. CDT's AbstractMIControl instead queues -thread-select and
					// -stack-select-frame ahead of the command whenever the needed thread or frame
					// differs from the one GDB has selected.
					if (fUseThreadAndFrameOptions && command.supportsThreadAndFrameOptions() && thread != null) {
						threadId = Integer.toString(thread.getThreadId());
						IFrameDMContext frame = DMContexts.getAncestorOfType(ctx, IFrameDMContext.class);
						if (frame != null)
							frameId = frame.getLevel();
					}
					String text = handle.fTokenId + command.constructCommand(groupId, threadId, frameId);
					fRxCommands.put(handle.fTokenId, handle);
					execute(() -> {
						for (ICommandListener listener : fCommandListeners)
							listener.commandSent(handle);
					});
					fOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
					fOutputStream.flush();
				}
			} catch (InterruptedException | IOException e) {
				// stopped, or the debugger is gone: the receive thread fails what is pending
			}
		}
	}

	private class RxThread extends Thread {
		private final InputStream fInputStream;

		public RxThread(InputStream inStream) {
			super("MI RX Thread"); //$NON-NLS-1$
			setDaemon(true);
			fInputStream = inStream;
		}

		@Override
		public void run() {
			List<MIOOBRecord> oobRecords = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(fInputStream, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					MIResultRecord rr = fParser.parseMIResultRecord(line);
					if (rr != null) {
						MIOutput output = new MIOutput(rr, oobRecords.toArray(new MIOOBRecord[oobRecords.size()]));
						oobRecords.clear();
						CommandHandle handle = fRxCommands.remove(rr.getToken());
						if (handle != null)
							processCommandDone(handle, output);
						else
							processEvent(output);
						continue;
					}
					MIOOBRecord oob = fParser.parseMIOOBRecord(line);
					if (oob != null) {
						// the output before any command was sent belongs to none
						if (!fRxCommands.isEmpty())
							oobRecords.add(oob);
						processEvent(new MIOutput(oob));
					}
				}
			} catch (IOException e) {
				// the debugger is gone
			}
			fStoppedCommandProcessing = true;
			failPendingCommands("The debugger has exited"); //$NON-NLS-1$
		}
	}

	private class ErrorThread extends Thread {
		private final InputStream fErrorStream;

		public ErrorThread(InputStream errorStream) {
			super("MI Error Thread"); //$NON-NLS-1$
			setDaemon(true);
			fErrorStream = errorStream;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (fErrorStream.read(buffer) >= 0) {
					// drained
				}
			} catch (IOException e) {
				// the debugger is gone
			}
		}
	}
}
