// Stand-in for Eclipse CDT's org.eclipse.cdt.core.CCorePlugin: the C/C++ core plug-in (here only its build macro manager).
package org.eclipse.cdt.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;

public class CCorePlugin {

	private static final CCorePlugin fgPlugin = new CCorePlugin();

	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)\\}"); //$NON-NLS-1$

	public static CCorePlugin getDefault() {
		return fgPlugin;
	}

	/**
	 * Resolves ${ProjName}, ${ProjDirPath} and ${ConfigName} of the configuration's project; other
	 * macros are left as they are.
	 */
	public ICdtVariableManager getCdtVariableManager() {
		return (value, nonexistentMacrosValue, listDelimiter, cfg) -> {
			Matcher m = MACRO.matcher(value);
			StringBuilder sb = new StringBuilder();
			while (m.find())
				m.appendReplacement(sb, Matcher.quoteReplacement(macroValue(m.group(1), m.group(), cfg)));
			return m.appendTail(sb).toString();
		};
	}

	private static String macroValue(String name, String macro, ICConfigurationDescription cfg) {
		IProject project = cfg != null ? cfg.getProjectDescription().getProject() : null;
		if ("ConfigName".equals(name) && cfg != null) //$NON-NLS-1$
			return cfg.getName();
		if ("ProjName".equals(name) && project != null) //$NON-NLS-1$
			return project.getName();
		if ("ProjDirPath".equals(name) && project != null && project.getLocation() != null) //$NON-NLS-1$
			return project.getLocation().toOSString();
		return macro;
	}
}
