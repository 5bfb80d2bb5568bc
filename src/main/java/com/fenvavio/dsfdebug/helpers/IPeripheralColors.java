/*
 * Theme color keys for peripheral views: each constant appends a short suffix to one shared
 * prefix, and the keys are read from the workbench theme's color registry, as
 * PeripheralLabelBackground does for the two disabled colors.
 */
package com.fenvavio.dsfdebug.helpers;

public interface IPeripheralColors {

	static final String COLOR_THEME_BASE = "com.fenvavio.dsfdebug.peripheral.colors."; //$NON-NLS-1$

	static final String CLR_BACKGROUND = COLOR_THEME_BASE + "back"; //$NON-NLS-1$

	static final String CLR_FOREGROUND = COLOR_THEME_BASE + "fore"; //$NON-NLS-1$

	static final String CLR_DISABLED = COLOR_THEME_BASE + "disabled"; //$NON-NLS-1$

	/**
	 * Disabled color for Windows versions after XP; PeripheralLabelBackground chooses between this
	 * key and CLR_DISABLED.
	 */
	static final String CLR_DISABLED_VISTA = COLOR_THEME_BASE + "disabledVista"; //$NON-NLS-1$

	static final String CLR_READONLY = COLOR_THEME_BASE + "readonly"; //$NON-NLS-1$

	static final String CLR_CHANGED = COLOR_THEME_BASE + "changed"; //$NON-NLS-1$

	static final String CLR_WRITEONLY = COLOR_THEME_BASE + "writeonly"; //$NON-NLS-1$

	static final String CLR_VOLATILE_FOREGROUND = COLOR_THEME_BASE + "volatileFore"; //$NON-NLS-1$

	static final String CLR_NEW = COLOR_THEME_BASE + "new"; //$NON-NLS-1$

	static final String CLR_ACTIVE = COLOR_THEME_BASE + "active"; //$NON-NLS-1$

}
