// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord: a text record of GDB/MI output ("~", "@" or "&").
package org.eclipse.cdt.dsf.mi.service.command.output;

public abstract class MIStreamRecord extends MIOOBRecord {

	private String fCString = ""; //$NON-NLS-1$

	public void setCString(String str) {
		fCString = str;
	}

	/** The text as GDB wrote it, escapes included. */
	public String getCString() {
		return fCString;
	}

	/** The text with its C escapes translated. */
	public String getString() {
		return MIConst.getString(fCString);
	}

	/** '~', '@' or '&'. */
	protected abstract char getPrefix();

	@Override
	public String toString() {
		return getPrefix() + "\"" + fCString + "\"\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
