package com.fenvavio.debugcommon.utils;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.debugcommon.emulator.TargetDiscovery;
import com.fenvavio.debugcommon.interfaces.IJtagDiscovery;
import com.fenvavio.utils.general.KeyValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The scripts and script variables of a launch, from the debug configuration that the launch
 * configuration keeps (attribute com.fenvavio.ctrlcenter.targetconfig). Variables resolve in this
 * order: values the session sets, the setting gdb.stub (the debug stub program), the debug
 * configuration's variables.
 */
public class LaunchScriptUtils {

	private static final String ATTR_TARGET_CONFIG = "com.fenvavio.ctrlcenter.targetconfig"; //$NON-NLS-1$
	private static final String ATTR_TARGET_BASE = "com.fenvavio.ctrlcenter.targetbase"; //$NON-NLS-1$
	private static final String ATTR_WIRE_TYPE = "com.fenvavio.ctrlcenter.currentWireType"; //$NON-NLS-1$
	private static final String ATTR_PROJECT = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$

	private final ILaunchConfiguration config;
	private final IProgressMonitor monitor;
	private final TargetElementDB debugConfig = new TargetElementDB();
	private final Properties scriptValues = new Properties();
	private final Properties settings = new Properties();
	private TargetDiscovery targetDiscovery;

	public LaunchScriptUtils(ILaunchConfiguration config, IProgressMonitor monitor) {
		this.config = config;
		this.monitor = monitor;
		debugConfig.parseConfig(getAttribute(ATTR_TARGET_CONFIG, null), "com.fenvavio.debugcommon", getAttribute(ATTR_TARGET_BASE, null), null); //$NON-NLS-1$
		settings.setProperty(CRTDebugUtils.GDB_STUB, CRTDebugUtils.getString(CRTDebugUtils.GDB_STUB));
	}

	private String getAttribute(String key, String def) {
		try {
			return config.getAttribute(key, def);
		} catch (CoreException e) {
			return def;
		}
	}

	/** The lines of the script ("init", "run", "connect"). */
	public String[] getScript(String type) throws Exception {
		String[] script = debugConfig.getScript(type);
		if (script == null) {
			throw new Exception(String.format("The debug configuration of %s has no %s script", config.getName(), type)); //$NON-NLS-1$
		}
		return script;
	}

	public Properties[] getReplacementVars() {
		List<Properties> vars = new ArrayList<Properties>(Arrays.asList(scriptValues, settings));
		vars.addAll(Arrays.asList(debugConfig.getReplaceProperties()));
		return vars.toArray(new Properties[vars.size()]);
	}

	/** The value of the first of the properties that holds the key, or null. */
	public static String getVariable(Properties[] vars, String key) {
		for (int i = 0; vars != null && i < vars.length; i++) {
			if (vars[i] != null && vars[i].getProperty(key) != null) {
				return vars[i].getProperty(key);
			}
		}
		return null;
	}

	private String getVariable(String key) {
		return getVariable(getReplacementVars(), key);
	}

	public KeyValuePair findVariable(String name) {
		String value = getVariable(name);
		return (value != null) ? new KeyValuePair(name, value) : null;
	}

	public void setScriptValue(String key, String value) {
		scriptValues.setProperty(key, value);
	}

	/**
	 * The wire the launch configuration chose, or else the default of internal.wiretype (the entry
	 * marked *, or the first), or else SWD.
	 */
	public IJtagDiscovery.WireType getWireType() {
		String wire = getAttribute(ATTR_WIRE_TYPE, null);
		String types = getVariable("internal.wiretype"); //$NON-NLS-1$
		if (wire == null && types != null) {
			wire = types.split(",")[0]; //$NON-NLS-1$
			for (String type : types.split(",")) { //$NON-NLS-1$
				if (type.contains("*")) { //$NON-NLS-1$
					wire = type;
				}
			}
		}
		try {
			return IJtagDiscovery.WireType.valueOf(wire.replace("*", "").trim().toUpperCase()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			return IJtagDiscovery.WireType.SWD;
		}
	}

	/** internal.cache is "disable". */
	public boolean isCacheDisabled() {
		return "disable".equalsIgnoreCase(getVariable("internal.cache")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Adds the flash driver named by the variable flash.driver, when there is one, to the stub command. */
	public String configureFlashAndMemory(String command, IProgressMonitor pm) {
		String driver = getVariable("flash.driver"); //$NON-NLS-1$
		return (driver != null && !driver.trim().isEmpty()) ? command + " --flash-driver " + driver.trim() : command; //$NON-NLS-1$
	}

	/** The debug configuration has a "connect" script. */
	public boolean hasConnectScript() {
		return debugConfig.getScript("connect") != null; //$NON-NLS-1$
	}

	/** internal.wirespeed, or null. */
	public String getWireSpeed() {
		return getVariable("internal.wirespeed"); //$NON-NLS-1$
	}

	/** internal.attach is "true": connect to the running target without reset or download. */
	public boolean isAttachOnly() {
		return "true".equalsIgnoreCase(getVariable("internal.attach")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** internal.swv is "true": the launch uses serial wire viewer data when the target has them. */
	public boolean getSwv() {
		return "true".equalsIgnoreCase(getVariable("internal.swv")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getProjectName() {
		return getAttribute(ATTR_PROJECT, ""); //$NON-NLS-1$
	}

	/** The launch's project; it need not exist. */
	public ICProject getCProject() throws CoreException {
		String name = getProjectName();
		if (!Path.ROOT.isValidSegment(name)) {
			throw new CoreException(new Status(IStatus.ERROR, LaunchScriptUtils.class, "No project: " + config.getName())); //$NON-NLS-1$
		}
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return () -> project;
	}

	/** The discovery of the probe and target, made on the first call. */
	public TargetDiscovery getTargetDiscovery() {
		if (targetDiscovery == null) {
			targetDiscovery = new TargetDiscovery(this, TargetConfig.findTargetConfig(getProjectName()), monitor);
		}
		return targetDiscovery;
	}
}
