package com.fenvavio.config.database;

import com.fenvavio.utils.general.Reporter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The target of a project: its chip, and what the chip list says of it.
 */
public class TargetConfig {

	private final IProject project;
	private final String chip;

	/** No target. */
	public TargetConfig() {
		this(null, null);
	}

	TargetConfig(IProject project, String chip) {
		this.project = project;
		this.chip = chip;
	}

	public static TargetConfig findTargetConfig(String projectName) {
		return TargetConfigDatabase.getDefault().findTargetConfig(projectName);
	}

	/** As findTargetConfig(projectName); with report, a project without target is logged. */
	public static TargetConfig findTargetConfig(String projectName, boolean report) {
		TargetConfig config = findTargetConfig(projectName);
		if (config == null && report) {
			Reporter.log(new Status(IStatus.WARNING, TargetConfig.class, "Project " + projectName + " names no chip")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return config;
	}

	/** An entry of the chip list for the chip, e.g. "swv" or "hwbreakpoints", or null. */
	public String getEntry(String key) {
		return (chip != null) ? TargetConfigDatabase.getDefault().getChipEntry(chip, key) : null;
	}

	public IProject getProject() {
		return project;
	}

	/** The chip (the part). */
	public String getPackage() {
		return chip;
	}

	public String getVendor() {
		return getEntry("vendor"); //$NON-NLS-1$
	}

	/** The core, e.g. "cortex-m4". */
	public String getProcessor() {
		return getEntry("core"); //$NON-NLS-1$
	}

	public VendorPackage getVendorPackage() {
		return new VendorPackage();
	}

	/**
	 * The support of the vendor for the chip.
	 */
	public class VendorPackage {

		public String getVendor() {
			return TargetConfig.this.getVendor();
		}

		public String getChip() {
			return chip;
		}

		/** Whether the chip list has the chip. */
		public boolean isInstalled() {
			return getVendor() != null;
		}

		public TargetConfigDatabase getDb() {
			return TargetConfigDatabase.getDefault();
		}
	}
}
