// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIFrame: a stack frame as GDB/MI gives it ("frame={level,addr,func,file,fullname,line}").
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIFrame {

	private int fLevel;
	private String fAddress = ""; //$NON-NLS-1$
	private String fFunction = ""; //$NON-NLS-1$
	private String fFile = ""; //$NON-NLS-1$
	private String fFullname = ""; //$NON-NLS-1$
	private int fLine;

	public MIFrame(MITuple tuple) {
		for (MIResult result : tuple.getMIResults()) {
			if (!(result.getMIValue() instanceof MIConst))
				continue;
			String value = ((MIConst) result.getMIValue()).getString();
			switch (result.getVariable()) {
			case "level": fLevel = parseInt(value); break; //$NON-NLS-1$
			case "addr": fAddress = value; break; //$NON-NLS-1$
			case "func": fFunction = value; break; //$NON-NLS-1$
			case "file": fFile = value; break; //$NON-NLS-1$
			case "fullname": fFullname = value; break; //$NON-NLS-1$
			case "line": fLine = parseInt(value); break; //$NON-NLS-1$
			default:
			}
		}
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getLevel() {
		return fLevel;
	}

	/** The pc, "0x..." as GDB writes it. */
	public String getAddress() {
		return fAddress;
	}

	public String getFunction() {
		return fFunction;
	}

	public String getFile() {
		return fFile;
	}

	public String getFullname() {
		return fFullname;
	}

	/** The source line, 0 when unknown. */
	public int getLine() {
		return fLine;
	}

	@Override
	public String toString() {
		return "level=" + fLevel + ",addr=" + fAddress + ",func=" + fFunction + ",file=" + fFile + ",line=" + fLine; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
