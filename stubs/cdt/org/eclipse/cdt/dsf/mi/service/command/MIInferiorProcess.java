// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.MIInferiorProcess: the program GDB debugs, as a java.lang.Process for its console.
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIAsyncRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIExecAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MINotifyAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetStreamOutput;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Its output is GDB's target output ("@" records). It has started once GDB reports its thread group
 * started or the target running; from then on GDB's "=thread-group-exited" for its group ends it,
 * with GDB's exit code. It also ends with its session, or when destroyed (the program itself is left
 * alone). GDB gives a remote program no input, so what is written to it is dropped.
 */
public class MIInferiorProcess extends Process implements IEventListener, DsfSession.SessionEndedListener {

	private final String fSessionId;
	private final String fGroupId;
	private final ICommandControl fCommandControl;
	private final PipedOutputStream fOutput = new PipedOutputStream();
	private final PipedInputStream fInputStream;
	private final OutputStream fInput = OutputStream.nullOutputStream();
	private final InputStream fErrorStream = InputStream.nullInputStream();
	private final CountDownLatch fExited = new CountDownLatch(1);
	private boolean fStarted;
	private int fExitCode;

	public MIInferiorProcess(IContainerDMContext container, ICommandControl commandControl) {
		fSessionId = container.getSessionId();
		IMIContainerDMContext miContainer = DMContexts.getAncestorOfType(container, IMIContainerDMContext.class);
		fGroupId = miContainer != null ? miContainer.getGroupId() : null;
		fCommandControl = commandControl;
		try {
			fInputStream = new PipedInputStream(fOutput, 65536);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commandControl.addEventListener(this);
		DsfSession.addSessionEndedListener(this);
	}

	@Override
	public void eventReceived(Object output) {
		// the records of a command's reply have come as events already
		if (((MIOutput) output).getMIResultRecord() != null)
			return;
		for (MIOOBRecord oob : ((MIOutput) output).getMIOOBRecords()) {
			if (oob instanceof MITargetStreamOutput) {
				write(((MITargetStreamOutput) oob).getString());
			} else if (oob instanceof MIExecAsyncOutput && "running".equals(((MIExecAsyncOutput) oob).getAsyncClass())) { //$NON-NLS-1$
				fStarted = true;
			} else if (oob instanceof MINotifyAsyncOutput && fGroupId != null && fGroupId.equals(getResult((MIAsyncRecord) oob, "id"))) { //$NON-NLS-1$
				String asyncClass = ((MIAsyncRecord) oob).getAsyncClass();
				if ("thread-group-started".equals(asyncClass)) //$NON-NLS-1$
					fStarted = true;
				else if ("thread-group-exited".equals(asyncClass) && fStarted) //$NON-NLS-1$
					exited(getResult((MIAsyncRecord) oob, "exit-code")); //$NON-NLS-1$
			}
		}
	}

	private static String getResult(MIAsyncRecord record, String variable) {
		for (MIResult result : record.getMIResults())
			if (variable.equals(result.getVariable()) && result.getMIValue() instanceof MIConst)
				return ((MIConst) result.getMIValue()).getString();
		return null;
	}

	private synchronized void write(String text) {
		if (fExited.getCount() == 0)
			return;
		try {
			fOutput.write(text.getBytes(StandardCharsets.UTF_8));
			fOutput.flush();
		} catch (IOException e) {
			// nobody reads the console any more
		}
	}

	/** GDB writes the exit code in octal; without one it is 0. */
	private synchronized void exited(String exitCode) {
		if (fExited.getCount() == 0)
			return;
		try {
			fExitCode = exitCode != null ? Integer.parseInt(exitCode, 8) : 0;
		} catch (NumberFormatException e) {
			fExitCode = 0;
		}
		fCommandControl.removeEventListener(this);
		DsfSession.removeSessionEndedListener(this);
		try {
			fOutput.close();
		} catch (IOException e) {
			// closed
		}
		fExited.countDown();
	}

	@Override
	public void sessionEnded(DsfSession session) {
		if (session.getId().equals(fSessionId))
			exited(null);
	}

	@Override
	public OutputStream getOutputStream() {
		return fInput;
	}

	@Override
	public InputStream getInputStream() {
		return fInputStream;
	}

	@Override
	public InputStream getErrorStream() {
		return fErrorStream;
	}

	@Override
	public int waitFor() throws InterruptedException {
		fExited.await();
		return fExitCode;
	}

	@Override
	public int exitValue() {
		if (fExited.getCount() != 0)
			throw new IllegalThreadStateException("The program runs"); //$NON-NLS-1$
		return fExitCode;
	}

	@Override
	public void destroy() {
		exited(null);
	}
}
