package com.fenvavio.debugcommon.emulator;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.CRTDebugUtils;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.utils.general.Reporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The probe and target a launch debugs. The probes are those the debug stub lists when run as
 * "<stub> --probelist", one line "probe <index> <serial> <description>" each; the first one is
 * used. The target is the chip of the launch's project.
 */
public class TargetDiscovery implements IJtagDiscovery {

	private static final Pattern PROBE = Pattern.compile("probe\\s+(\\d+)\\s+(\\S+).*"); //$NON-NLS-1$

	private final LaunchScriptUtils scriptUtils;
	private final TargetConfig targetConfig;
	private int emulatorIndex = -2;

	public TargetDiscovery(LaunchScriptUtils scriptUtils, TargetConfig targetConfig, IProgressMonitor monitor) {
		this.scriptUtils = scriptUtils;
		this.targetConfig = targetConfig;
		discoverProbes(monitor);
	}

	public static String getProgressName() {
		return "Probe discovery"; //$NON-NLS-1$
	}

	private void discoverProbes(IProgressMonitor monitor) {
		String stub = LaunchScriptUtils.getVariable(scriptUtils.getReplacementVars(), CRTDebugUtils.GDB_STUB);
		(monitor != null ? monitor : new NullProgressMonitor()).subTask(getProgressName());
		emulatorIndex = -2;
		try {
			Process process = new ProcessBuilder(stub, "--probelist").redirectErrorStream(true).start(); //$NON-NLS-1$
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = PROBE.matcher(line.trim());
					if (m.matches() && emulatorIndex < 0) {
						emulatorIndex = Integer.parseInt(m.group(1));
					}
				}
			}
		} catch (Exception e) {
			Reporter.reportException(stub + " --probelist", e); //$NON-NLS-1$
		}
	}

	/** The index of the probe to use, -2 when there is none. */
	public int getEmulatorIndex() {
		return emulatorIndex;
	}

	/** The stub's options for the target: its chip, -p<chip>. */
	public String[] getStubDebugOptions() {
		String chip = (targetConfig != null) ? targetConfig.getPackage() : null;
		return (chip != null) ? new String[] { "-p" + chip } : new String[0]; //$NON-NLS-1$
	}

	/** The wire option, -wire=swd or -wire=jtag. */
	@Override
	public String getStubParameter(ConnectionType connectionType, WireType wireType) {
		return "-wire=" + (wireType != null ? wireType : WireType.SWD).name().toLowerCase(); //$NON-NLS-1$
	}

	/** The command with each run of blanks made one, when tidy. */
	public String postProcessCommandLine(boolean tidy, String command) {
		return tidy ? command.trim().replaceAll("\\s+", " ") : command; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean isJtagEnabled() {
		return scriptUtils.getWireType() == WireType.JTAG;
	}

	/** The chip list says the chip has serial wire viewer. */
	public boolean getSupportsSwv() {
		return (targetConfig != null) && Boolean.parseBoolean(targetConfig.getEntry("swv")); //$NON-NLS-1$
	}

	/** The hardware breakpoints of the chip (chip list), 0 when unknown. */
	public int getNumHardwareBreakpoints() {
		try {
			return Integer.parseInt(targetConfig.getEntry("hwbreakpoints")); //$NON-NLS-1$
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Looks for the probes again, for a JTAG connection. Without one it tells the user, when there
	 * is a shell. Returns whether there is a probe.
	 */
	public boolean jtagConfigure(Shell shell, IProgressMonitor monitor) {
		discoverProbes(monitor);
		if (emulatorIndex < 0 && shell != null) {
			MessageDialog.openInformation(shell, getProgressName(), "No debug probe found"); //$NON-NLS-1$
		}
		return emulatorIndex >= 0;
	}
}
