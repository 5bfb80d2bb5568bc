/*
 * A DSF LabelBackground holding a fixed RGB, with DISABLED computed once at class load from the
 * current workbench theme.
 */
package com.fenvavio.dsfdebug.helpers;

import com.fenvavio.utils.general.Utils;

import org.eclipse.cdt.dsf.ui.viewmodel.properties.LabelBackground;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;

public class PeripheralLabelBackground extends LabelBackground {

	public static final RGB DISABLED;

	static {
		// PlatformUI.getWorkbench needs a running workbench, so this class can only be loaded once
		// the workbench is up.
		ColorRegistry registry = PlatformUI.getWorkbench().getThemeManager()
				.getCurrentTheme().getColorRegistry();
		Color color;
		// Windows versions after XP use the Vista disabled key; XP and other systems use the plain
		// one.
		if (Utils.isWindows() && !Utils.isWindowsXP()) {
			color = registry.get(IPeripheralColors.CLR_DISABLED_VISTA);
		} else {
			color = registry.get(IPeripheralColors.CLR_DISABLED);
		}
		DISABLED = color.getRGB();
	}

	public PeripheralLabelBackground(RGB rgb) {
		super(rgb);
	}
}
