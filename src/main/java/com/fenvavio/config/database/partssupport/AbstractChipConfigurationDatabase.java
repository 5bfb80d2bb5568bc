package com.fenvavio.config.database.partssupport;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;

/**
 * The chips an installation supports, and the chip each project is for: the project preference
 * "chip" of node "com.fenvavio.config", e.g. chip=FV1000 (the instance preference when the
 * project has none).
 */
public abstract class AbstractChipConfigurationDatabase {

	public static final String PREFERENCE_NODE = "com.fenvavio.config"; //$NON-NLS-1$
	public static final String PREFERENCE_CHIP = "chip"; //$NON-NLS-1$

	/** The chip the project is for (or else the workspace is for), or null. */
	public static String getChip(IProject project) {
		return Platform.getPreferencesService().getString(PREFERENCE_NODE, PREFERENCE_CHIP, null,
				new IScopeContext[] { new ProjectScope(project) });
	}

	/** An entry of the chip's description (e.g. "vendor", "core"), or null. */
	public abstract String getChipEntry(String chip, String key);

	/** The entry of the description of the project's chip, or null. */
	public String getEntry(IProject project, String key) {
		String chip = (project != null) ? getChip(project) : null;
		return (chip != null) ? getChipEntry(chip, key) : null;
	}

	/** The name GCC gives the core (its -mcpu), e.g. "Cortex-M4" gives "cortex-m4". */
	public static String getGCCName(String core) {
		return (core != null) ? core.toLowerCase().replace(' ', '-') : null;
	}
}
