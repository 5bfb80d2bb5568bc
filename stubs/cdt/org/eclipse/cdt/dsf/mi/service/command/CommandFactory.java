// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.CommandFactory: creates the MI commands of a session; subclasses replace commands.
package org.eclipse.cdt.dsf.mi.service.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLISource;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataDisassemble;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataEvaluateExpression;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterNames;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterValues;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDataReadMemoryBytes;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIFileExecAndSymbols;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIGDBExit;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExec;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExecConsole;
import org.eclipse.cdt.dsf.mi.service.command.commands.MITargetDownload;
import org.eclipse.cdt.dsf.mi.service.command.commands.MITargetSelect;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIThreadListIds;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataDisassembleInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterNamesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterValuesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetDownloadInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIThreadListIdsInfo;

/** The commands without a reply of their own are plain MICommands. */
public class CommandFactory {

	/** "-break-insert [-t] [-h] [-c condition] [-i ignoreCount] [-p tid] location" (tid 0: all threads). */
	public ICommand<MIInfo> createMIBreakInsert(IDMContext ctx, boolean isTemporary, boolean isHardware, String condition, int ignoreCount, String location, int tid) {
		List<String> options = new ArrayList<>();
		if (isTemporary)
			options.add("-t"); //$NON-NLS-1$
		if (isHardware)
			options.add("-h"); //$NON-NLS-1$
		if (condition != null && !condition.isEmpty())
			options.addAll(List.of("-c", condition)); //$NON-NLS-1$
		if (ignoreCount > 0)
			options.addAll(List.of("-i", Integer.toString(ignoreCount))); //$NON-NLS-1$
		if (tid > 0)
			options.addAll(List.of("-p", Integer.toString(tid))); //$NON-NLS-1$
		// The reply is read as a plain MIInfo, and tid is an int. CDT's factory returns a command
		// yielding MIBreakInsertInfo, whose result lists the inserted breakpoints, and it takes
		// the thread id as a string.
		return new MICommand<MIInfo>(ctx, "-break-insert", options.toArray(new String[options.size()]), new String[] { location }); //$NON-NLS-1$
	}

	/** "-break-delete number...". */
	public ICommand<MIInfo> createMIBreakDelete(IDMContext ctx, String[] numbers) {
		// Breakpoint numbers are passed as strings here; CDT's factory takes them as an int array.
		return new MICommand<MIInfo>(ctx, "-break-delete", numbers); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createCLISource(ICommandControlDMContext ctx, String file) {
		return new CLISource(ctx, file);
	}

	public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassemblyDMContext ctx, String start, String end, boolean mode) {
		return new MIDataDisassemble(ctx, start, end, mode);
	}

	public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassemblyDMContext ctx, String start, String end, int mode) {
		return new MIDataDisassemble(ctx, start, end, mode);
	}

	public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassemblyDMContext ctx, String file, int linenum, int lines, boolean mode) {
		return new MIDataDisassemble(ctx, file, linenum, lines, mode);
	}

	public ICommand<MIDataDisassembleInfo> createMIDataDisassemble(IDisassemblyDMContext ctx, String file, int linenum, int lines, int mode) {
		return new MIDataDisassemble(ctx, file, linenum, lines, mode);
	}

	public ICommand<MIDataReadMemoryBytesInfo> createMIDataReadMemoryBytes(IDMContext ctx, String address, long offset, int num_bytes) {
		return new MIDataReadMemoryBytes(ctx, address, offset, num_bytes);
	}

	/** "-data-write-memory-bytes address hex-contents". */
	public ICommand<MIInfo> createMIDataWriteMemoryBytes(IDMContext ctx, String address, byte[] contents) {
		StringBuilder hex = new StringBuilder();
		for (byte b : contents)
			hex.append(String.format("%02x", b & 0xff)); //$NON-NLS-1$
		return new MICommand<MIInfo>(ctx, "-data-write-memory-bytes", new String[] { address, hex.toString() }); //$NON-NLS-1$
	}

	public ICommand<MIDataEvaluateExpressionInfo> createMIDataEvaluateExpression(ICommandControlDMContext ctx, String expr) {
		return new MIDataEvaluateExpression<MIDataEvaluateExpressionInfo>(ctx, expr);
	}

	public ICommand<MIDataListRegisterNamesInfo> createMIDataListRegisterNames(IContainerDMContext ctx) {
		return new MIDataListRegisterNames(ctx);
	}

	public ICommand<MIDataListRegisterNamesInfo> createMIDataListRegisterNames(IContainerDMContext ctx, int[] regnos) {
		return new MIDataListRegisterNames(ctx, regnos);
	}

	public ICommand<MIDataListRegisterValuesInfo> createMIDataListRegisterValues(IFrameDMContext ctx, int fmt) {
		return new MIDataListRegisterValues(ctx, fmt);
	}

	public ICommand<MIDataListRegisterValuesInfo> createMIDataListRegisterValues(IFrameDMContext ctx, int fmt, int[] regnos) {
		return new MIDataListRegisterValues(ctx, fmt, regnos);
	}

	public ICommand<MIInfo> createMIExecContinue(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-continue"); //$NON-NLS-1$
	}

	/**
	 * This stub takes any execution context; CDT's factory builds -exec-finish from a frame
	 * context.
	 */
	public ICommand<MIInfo> createMIExecFinish(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-finish"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIExecInterrupt(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-interrupt"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIExecNext(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-next"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIExecNextInstruction(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-next-instruction"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIExecRun(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-run"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIExecStep(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-step"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIExecStepInstruction(IExecutionDMContext dmc) {
		return new MICommand<MIInfo>(dmc, "-exec-step-instruction"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMIFileExecAndSymbols(ICommandControlDMContext dmc, String file) {
		return new MIFileExecAndSymbols(dmc, file);
	}

	public ICommand<MIInfo> createMIGDBExit(ICommandControlDMContext ctx) {
		return new MIGDBExit(ctx);
	}

	/** "-gdb-set mi-async on|off" (GDB 7.8 and later): whether GDB takes commands while the target runs. */
	public ICommand<MIInfo> createMIGDBSetMIAsync(ICommandControlDMContext ctx, boolean isAsync) {
		return new MICommand<MIInfo>(ctx, "-gdb-set", new String[] { "mi-async", isAsync ? "on" : "off" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public ICommand<MIInfo> createMIInterpreterExec(IDMContext ctx, String interpreter, String cmd) {
		return new MIInterpreterExec<MIInfo>(ctx, interpreter, cmd);
	}

	public ICommand<MIInfo> createMIInterpreterExecConsole(IDMContext ctx, String cmd) {
		return new MIInterpreterExecConsole<MIInfo>(ctx, cmd);
	}

	public ICommand<MITargetDownloadInfo> createMITargetDownload(ICommandControlDMContext ctx) {
		return new MITargetDownload(ctx);
	}

	public ICommand<MIInfo> createMITargetDisconnect(ICommandControlDMContext ctx) {
		return new MICommand<MIInfo>(ctx, "-target-disconnect"); //$NON-NLS-1$
	}

	public ICommand<MIInfo> createMITargetSelect(IDMContext ctx, String[] params) {
		return new MITargetSelect(ctx, params);
	}

	public ICommand<MIThreadListIdsInfo> createMIThreadListIds(IContainerDMContext ctx) {
		return new MIThreadListIds(ctx);
	}
}
