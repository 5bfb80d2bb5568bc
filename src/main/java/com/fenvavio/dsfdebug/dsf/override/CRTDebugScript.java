/*
 * Builds GDB launch-script commands for a debug session that starts an emulator stub, and rewrites
 * the stub starter line with session options. Static pattern helpers classify single script lines.
 * getInitScript and getRunScript read a script from launchScriptUtils and splice in
 * internalCommands and postStartCommands. processCommand expands variables in each line and, for
 * stub starter lines, calls stubCommandSetup to add ports, the emulator index, wire parameters,
 * cache, flash reset and telnet options. stubCommandSetup and isJtagEnabled read the
 * targetDiscovery field, so setEmulatorDiscovery has to run before either is called.
 */
package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.debugcommon.utils.LaunchScriptUtils;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.util.ArrayList;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

@SuppressWarnings({"restriction"})
public class CRTDebugScript {

	// Patterns for recognising script commands. For the target remote pattern the stub starter is removed and
	// the parameters are kept.
	private static final String COMMAND_CRT_DEBUG_RESERVED = "(?i)##crt_debug_reserved##.*";
	// Matches any trimmed line that starts with "load", in any case and including longer words
	// such as "loadfile", or the literal ${load}.
	private static final String COMMAND_LOAD_PATTERN = "(?i)load.*|\\$\\{load\\}";
	private static final String COMMAND_CONTINUE_PATTERN = "(?i)cont.*";
	private static final String COMMAND_RUN_PATTERN = "(?i)run.*";
	// Group 1 captures whatever follows "target extended-remote", so replace and fixStubStarter
	// keep only the parameters; the marker alternative has no group, and $1 then yields an empty
	// string.
	private static final String COMMAND_TARGET_REMOTE_PATTERN = "(?i)target\\s+extended-remote(.*)|##target_extended_remote##";
	// Joined with spaces by getStubStarterCommand; the "|" is the anchor insertPorts searches for
	// when placing port options.
	private static final String[] COMMAND_STUB_COMMAND = new String[] { "target extended-remote |", " ${gdb.stub}" };
	public static final String CRT_DEBUG_RESERVED_SYMBOL = "__crt_debug_reserved";
	private static final String STUB_PREFIX = "crt_emu_";

	/**
	 * The current target discovery.
	 */
	private TargetDiscovery targetDiscovery;

	// Final and false, so getStartSwv always returns false.
	private final boolean startSwv = false;
	// Placed ahead of every script line by buildCommands; empty unless reassigned.
	String[] internalCommands = new String[] {};

	/**
	 * Commands that will run just after the stub is started.
	 */
	String[] postStartCommands = new String[] {};

	private static final String SPACE = " ";
	// Only the first -e<digits> is removed, so stubCommandSetup can append the index of the
	// emulator currently selected.
	private static final String EMULATOR_OPTION_PATTERN = "-e[0-9]+";
	private static final String EMULATOR_OPTION = "-e";
	private static final String SWV_PORT = "-swv-port=";
	private static final String TELNET_PORT = "--telnet";
	private static final String MSG_PORT = "-msg-port=";
	protected static final String OPT_FLASH_RESET = " --flash-driver-reset";

	private final LaunchScriptUtils launchScriptUtils;

	/**
	 * Class constructor.
	 * 
	 * @param launchScriptUtils
	 *            The launch script utilities
	 */
	public CRTDebugScript(LaunchScriptUtils launchScriptUtils) {
		this.launchScriptUtils = launchScriptUtils;
	}

	private void addStrings(ArrayList<String> list, String[] strings) {
		for (String string : strings) {
			list.add(string);
		}
	}

	public static String replace(String command) {
		return command.replaceFirst(COMMAND_TARGET_REMOTE_PATTERN, "$1");
	}

	public static boolean isCommandTargetRemote(String command) {
		return commandMatches(command, COMMAND_TARGET_REMOTE_PATTERN);
	}

	public static boolean isCommandLoad(String command) {
		return commandMatches(command, COMMAND_LOAD_PATTERN);
	}

	public static boolean isCommandRun(String command) {
		return commandMatches(command, COMMAND_RUN_PATTERN);
	}

	public static boolean isCommandContinue(String command) {
		return commandMatches(command, COMMAND_CONTINUE_PATTERN);
	}

	public static boolean isCommandDebugReserved(String command) {
		return commandMatches(command, COMMAND_CRT_DEBUG_RESERVED);
	}

	// Returns false for null; otherwise trims the command and requires the whole string to match,
	// so embedded matches do not count.
	private static boolean commandMatches(String command, String pattern) {
		// Deal with null command
		if (command == null) {
			return false;
		}

		return command.trim().matches(pattern);
	}

	public KeyValuePair findVariable(String variableName) {
		return launchScriptUtils.findVariable(variableName);
	}

	public String replaceVariables(String script, boolean replaceSystemVars) {
		return Utils.replaceVariables(script, launchScriptUtils.getReplacementVars(), replaceSystemVars);
	}

	public String getStubStarterCommand() {
		StringBuilder sb = new StringBuilder();
		for (String element : COMMAND_STUB_COMMAND) {
			sb.append(element);
			sb.append(SPACE);
		}
		// Reads options from the discovery held by launchScriptUtils, not from the targetDiscovery
		// field set through setEmulatorDiscovery.
		String[] options = launchScriptUtils.getTargetDiscovery().getStubDebugOptions();
		for (String option : options) {
			sb.append(option);
			sb.append(SPACE);
		}
		return sb.toString();
	}

	private String[] buildCommands(String scriptType) throws Exception {
		ArrayList<String> script = new ArrayList<String>();
		String[] commands = launchScriptUtils.getScript(scriptType);

		addStrings(script, internalCommands);

		for (String command : commands) {
			script.add(command);
			// Each line mentioning gdb.stub is followed by postStartCommands, so two such lines
			// insert them twice.
			if (command.contains("gdb.stub")) {
				addStrings(script, postStartCommands);
			}
		}
		return script.toArray(new String[script.size()]);
	}

	public String[] getInitScript() {
		return getScript("init");
	}

	public String[] getRunScript() {
		return getScript("run");
	}

	// Any failure while building is reported and an empty array is returned, so callers never
	// receive null.
	private String[] getScript(String type) {
		String[] commands = new String[] {};
		try {
			commands = buildCommands(type);
		} catch (Exception e) {
			Reporter.reportException(getClass().getSimpleName(), e);
		}
		return commands;
	}

	public boolean getStartSwv() {
		return startSwv;
	}

	// A plain substring test on crt_emu_; unlike the pattern helpers it does not accept null.
	public boolean isStubStarter(String command) {
		return command.contains(STUB_PREFIX);
	}
	
	public String processCommand(String command, int msgPort, int swvPort, int telnetPort) {
		ICdtVariableManager mngr = null;
		ICConfigurationDescription cfg = null;
		try {
			// If build info cannot be read, the error is only logged; mngr and cfg stay null and
			// CDT macro resolution is skipped below.
			IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(launchScriptUtils.getCProject().getProject());
			if (info != null) {
				mngr = CCorePlugin.getDefault().getCdtVariableManager();
				cfg = ManagedBuildManager.getDescriptionForConfiguration(info.getDefaultConfiguration());
			}
		} catch (CoreException e1) {
			Reporter.log(e1);
		}
		try {
			command = Utils.replaceVariables(command, launchScriptUtils.getReplacementVars(), true);
			// The stub check runs on the expanded text, so a variable that expands to a crt_emu_
			// command is also treated as a stub starter.
			if (isStubStarter(command)) {
				command = stubCommandSetup(command, msgPort, swvPort, telnetPort);
				if ((mngr != null) && (cfg != null)) {
					command = mngr.resolveValue(command, "", null, cfg);
				}
				return command;
			}
		} catch (Exception e) {
			Activator.getDefault().trace(e);
			// A stub starter that cannot be set up (no emulator, no target discovery) fails the
			// step that runs it; any other command keeps its variable expansion and falls through
			// to plain macro resolution.
			if (isStubStarter(command)) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		// Replace any other macro variables
		try {
			if ((mngr != null) && (cfg != null)) {
				command = mngr.resolveValue(command, "", null, cfg);
			}
		} catch (CdtVariableException e) {
			Reporter.log(e);
		}
		return command;
	}

	private String removeEmulatorOption(String command) {
		return command.replaceFirst(EMULATOR_OPTION_PATTERN, "");
	}

	public void setEmulatorDiscovery(TargetDiscovery emu) {
		targetDiscovery = emu;
	}

	public void setScriptValue(String key, String value) {
		launchScriptUtils.setScriptValue(key, value);
	}

	public String insertPorts(String command, int msgPort, int swvPort) {
		// An index of 0 counts as not found. Example: for "target extended-remote | crt_emu_a -p
		// x" with msgPort 3025 and swvPort 0, the split falls before " -p", giving "target
		// extended-remote | crt_emu_a -msg-port=3025 -p x".
		int portPosition = command.indexOf('|');
		if (portPosition > 0) {
			portPosition = command.indexOf(" -", portPosition);
		}
		String c1;
		String c2;
		if (portPosition > 0) {
			c1 = command.substring(0, portPosition);
			c2 = command.substring(portPosition);
		} else {
			// With no "|" or no " -" after it, the port options are appended at the end.
			c1 = command;
			c2 = new String();
		}
		// Zero or negative ports add nothing.
		if (msgPort > 0) {
			c1 = c1.concat(SPACE);
			c1 = c1.concat(MSG_PORT);
			c1 = c1.concat(Integer.toString(msgPort));
		}
		if (swvPort > 0) {
			c1 = c1.concat(SPACE);
			c1 = c1.concat(SWV_PORT);
			c1 = c1.concat(Integer.toString(swvPort));
		}
		return c1.concat(c2);
	}

	public String stubCommandSetup(String command, int msgPort, int swvPort, int telnetPort) throws Exception {
		command = insertPorts(command, msgPort, swvPort);

		command = removeEmulatorOption(command);

		// Only -3 and -2 are special; any other value, including other negatives, is appended as
		// -e followed by the number.
		int emuNum = targetDiscovery.getEmulatorIndex();

		if (emuNum == -3) // No selection, no worries just return
		{
			// No further options are added; processCommand passes this null on to its caller.
			return null;
		} else if (emuNum == -2)
		{
			throw new Exception("No available emulators found");
		}

		command = command.concat(SPACE);
		command = command.concat(EMULATOR_OPTION);
		command = command.concat(Integer.toString(emuNum));
		IJtagDiscovery.WireType wireType = launchScriptUtils.getWireType();
		String emulatorAdditional = targetDiscovery.getStubParameter(IJtagDiscovery.ConnectionType.DEBUGGING, wireType);
		if (emulatorAdditional != null) {
			// Blank stub parameters are skipped so no stray space is appended.
			if (!emulatorAdditional.trim().isEmpty()) {
				command = command.concat(SPACE);
				command = command.concat(emulatorAdditional.trim());
			}
		}

		if (launchScriptUtils.isCacheDisabled()) {
			command = command.concat(SPACE);
			command = command.concat("-cache=disable");
		}

		String resetHandling = LaunchScriptUtils.getVariable(launchScriptUtils.getReplacementVars(), "flash.driver.reset");
		// Empty or "Default" leaves the driver reset option off; any other value follows
		// --flash-driver-reset, trimmed.
		if ((resetHandling != null) && (!resetHandling.isEmpty()) && !resetHandling.equals("Default")) {
			command = command.concat(SPACE);
			command = command.concat(OPT_FLASH_RESET);
			command = command.concat(SPACE);
			command = command.concat(resetHandling.trim());
			command = command.concat(SPACE);
		}

		// Flash and memory options are applied after the reset option and before telnet, and the
		// discovery post-processes the finished line last.
		command = launchScriptUtils.configureFlashAndMemory(command, new NullProgressMonitor());

		command += configureTelnet(telnetPort);
		command = targetDiscovery.postProcessCommandLine(true, command);
		return command;
	}

	private String configureTelnet(int telnetPort) {
		// A port of -1 disables telnet; any other value, including 0, adds --telnet with that
		// port.
		if (telnetPort != -1) {
			return new StringBuilder(SPACE).append(TELNET_PORT).append(SPACE).append(telnetPort).append(SPACE).toString();
		}
		return "";
	}

	public boolean isJtagEnabled() {
		return targetDiscovery.isJtagEnabled();
	}

	// Removes the target extended-remote prefix first, then splits the remaining parameters with
	// quotes stripped.
	public static String[] fixStubStarter(String command) {
		return Utils.splitRemovingQuotes("extended-remote", command.replaceFirst(COMMAND_TARGET_REMOTE_PATTERN, "$1"));
	}
}
