package com.fenvavio.config.database;

import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.utils.general.Reporter;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * The chip list of the installation (chips.properties beside this class: "chip.entry = value")
 * and the chip of each project.
 */
public class TargetConfigDatabase extends AbstractChipConfigurationDatabase {

	private static TargetConfigDatabase instance;

	private final Properties chips = new Properties();

	private TargetConfigDatabase() {
		try (InputStream in = TargetConfigDatabase.class.getResourceAsStream("chips.properties")) { //$NON-NLS-1$
			chips.load(in);
		} catch (Exception e) {
			Reporter.log(e);
		}
	}

	public static synchronized TargetConfigDatabase getDefault() {
		if (instance == null) {
			instance = new TargetConfigDatabase();
		}
		return instance;
	}

	/** The target of the project, or null when it names no chip (or there is no such project). */
	public TargetConfig findTargetConfig(String projectName) {
		if (projectName == null || !Path.ROOT.isValidSegment(projectName)) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		String chip = getChip(project);
		return (chip != null) ? new TargetConfig(project, chip) : null;
	}

	@Override
	public String getChipEntry(String chip, String key) {
		return chips.getProperty(chip + '.' + key);
	}
}
