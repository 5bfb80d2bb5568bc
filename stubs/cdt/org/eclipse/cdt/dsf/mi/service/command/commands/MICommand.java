// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MICommand: a GDB/MI command "-operation options -- parameters".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The command text (without token) is the operation, the thread-group, thread and frame options that
 * the control passes when the command supports them, the options and the parameters, "--" between
 * options and parameters, and a newline. An option or parameter that is empty or holds a space or a
 * quote is sent as a quoted C-string.
 */
public class MICommand<V extends MIInfo> implements ICommand<V> {

	private static final String[] NONE = new String[0];

	private final IDMContext fCtx;
	private String fOperation;
	private String[] fOptions = NONE;
	private String[] fParameters = NONE;

	public MICommand(IDMContext ctx, String operation) {
		this(ctx, operation, NONE, NONE);
	}

	public MICommand(IDMContext ctx, String operation, String[] params) {
		this(ctx, operation, NONE, params);
	}

	public MICommand(IDMContext ctx, String operation, String[] options, String[] params) {
		fCtx = ctx;
		fOperation = operation;
		setOptions(options);
		setParameters(params);
	}

	public String getOperation() {
		return fOperation;
	}

	public String[] getOptions() {
		return fOptions;
	}

	public void setOptions(String[] options) {
		fOptions = options != null ? options : NONE;
	}

	public void setParameters(String[] params) {
		fParameters = params != null ? params : NONE;
	}

	@Override
	public IDMContext getContext() {
		return fCtx;
	}

	@Override
	public ICommand<? extends ICommandResult> coalesceWith(ICommand<? extends ICommandResult> command) {
		return null;
	}

	/** Whether the control may add --thread and --frame. */
	public boolean supportsThreadAndFrameOptions() {
		return true;
	}

	/** Whether the control may add --thread-group. */
	public boolean supportsThreadGroupOption() {
		return false;
	}

	public String constructCommand() {
		return constructCommand(null, null, -1);
	}

	/** The command text for the given thread group, thread and frame (null or -1 for none). */
	public String constructCommand(String groupId, String threadId, int frameId) {
		StringBuilder command = new StringBuilder(getOperation());
		if (groupId != null)
			command.append(" --thread-group ").append(groupId); //$NON-NLS-1$
		if (threadId != null)
			command.append(" --thread ").append(threadId); //$NON-NLS-1$
		if (frameId >= 0)
			command.append(" --frame ").append(frameId); //$NON-NLS-1$
		for (String option : fOptions)
			command.append(' ').append(adjust(option));
		if (fOptions.length > 0 && fParameters.length > 0)
			command.append(" --"); //$NON-NLS-1$
		for (String param : fParameters)
			command.append(' ').append(adjust(param));
		return command.append('\n').toString();
	}

	private static String adjust(String arg) {
		if (!arg.isEmpty() && arg.indexOf(' ') < 0 && arg.indexOf('\t') < 0 && arg.indexOf('"') < 0)
			return arg;
		return '"' + arg.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The result of GDB's reply; the control calls this on its reader thread. */
	public MIInfo getResult(MIOutput MIresult) {
		return new MIInfo(MIresult);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		MICommand<?> other = (MICommand<?>) obj;
		return (fCtx == null ? other.fCtx == null : fCtx.equals(other.fCtx)) && constructCommand().equals(other.constructCommand());
	}

	@Override
	public int hashCode() {
		return constructCommand().hashCode();
	}

	@Override
	public String toString() {
		return constructCommand();
	}
}
