package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.config.database.TargetConfig;
import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.utils.general.Reporter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The debug configuration templates of the installation, listed by name in templates.properties
 * beside this class ("name = file"). The root of a template says which targets it is for.
 */
public class DbgCfgManager {

	private static DbgCfgManager instance;

	private final Properties templates = new Properties();

	private DbgCfgManager() {
		try (InputStream in = DbgCfgManager.class.getResourceAsStream("templates.properties")) { //$NON-NLS-1$
			templates.load(in);
		} catch (Exception e) {
			Reporter.log(e);
		}
	}

	public static synchronized DbgCfgManager getDefault() {
		if (instance == null) {
			instance = new DbgCfgManager();
		}
		return instance;
	}

	public String[] getDebugConfigNames(String vendor, String chip, String processor) {
		return getDebugConfigNames(vendor, chip, processor, null);
	}

	/**
	 * The names of the templates for the target, sorted. A null filter, or a template that names
	 * no such attribute, matches anything; values compare ignoring case.
	 */
	public String[] getDebugConfigNames(String vendor, String chip, String processor, String multicore) {
		List<String> names = new ArrayList<String>();
		for (String name : new TreeSet<String>(templates.stringPropertyNames())) {
			TargetElementDB template = new TargetElementDB();
			template.parseConfig(getDebugConfigURL(name), name);
			TargetElement root = template.getDB();
			if (root != null && matches(root, "vendor", vendor) && matches(root, "chip", chip) //$NON-NLS-1$ //$NON-NLS-2$
					&& matches(root, "processor", processor) && matches(root, "multicore", multicore)) { //$NON-NLS-1$ //$NON-NLS-2$
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private static boolean matches(TargetElement root, String attribute, String filter) {
		String value = root.getProperty(attribute);
		return filter == null || value == null || value.equalsIgnoreCase(filter);
	}

	/** The template of that name, or null when there is none. */
	public URL getDebugConfigURL(String name) {
		String file = (name != null) ? templates.getProperty(name) : null;
		return (file != null) ? DbgCfgManager.class.getResource(file) : null;
	}

	public URL getDebugConfigURL(TargetConfig targetConfig, String name) {
		return getDebugConfigURL(name);
	}
}
