// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIInfo: the result of an MI command, wrapping GDB's reply.
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;

public class MIInfo implements ICommandResult {

	private final MIOutput fMIOutput;

	public MIInfo(MIOutput record) {
		fMIOutput = record;
	}

	public MIOutput getMIOutput() {
		return fMIOutput;
	}

	private boolean isResultClass(String resultClass) {
		MIResultRecord rr = fMIOutput != null ? fMIOutput.getMIResultRecord() : null;
		return rr != null && resultClass.equals(rr.getResultClass());
	}

	public boolean isDone() {
		return isResultClass(MIResultRecord.DONE);
	}

	public boolean isError() {
		return isResultClass(MIResultRecord.ERROR);
	}

	/** GDB's message of an "^error" reply, else "". */
	public String getErrorMsg() {
		if (isError())
			for (MIResult result : fMIOutput.getMIResultRecord().getMIResults())
				if ("msg".equals(result.getVariable()) && result.getMIValue() instanceof MIConst) //$NON-NLS-1$
					return ((MIConst) result.getMIValue()).getString();
		return ""; //$NON-NLS-1$
	}

	/** The value of a result of the result record, or null. */
	MIValue getResultValue(String variable) {
		MIResultRecord rr = fMIOutput != null ? fMIOutput.getMIResultRecord() : null;
		if (rr != null)
			for (MIResult result : rr.getMIResults())
				if (variable.equals(result.getVariable()))
					return result.getMIValue();
		return null;
	}

	/** The text of a constant result of the result record, or null. */
	String getResultString(String variable) {
		MIValue value = getResultValue(variable);
		return value instanceof MIConst ? ((MIConst) value).getString() : null;
	}

	@Override
	public String toString() {
		return String.valueOf(fMIOutput);
	}
}
