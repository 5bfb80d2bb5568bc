// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MITargetDownloadInfo: the reply of -target-download.
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MITargetDownloadInfo extends MIInfo {

	public MITargetDownloadInfo(MIOutput output) {
		super(output);
	}

	/** The entry address of the program, or null. */
	public String getAddress() {
		return getResultString("address"); //$NON-NLS-1$
	}

	public long getLoadSize() {
		return getLong("load-size"); //$NON-NLS-1$
	}

	public long getTransferRate() {
		return getLong("transfer-rate"); //$NON-NLS-1$
	}

	private long getLong(String variable) {
		String str = getResultString(variable);
		try {
			return str != null ? Long.parseLong(str.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
