// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.properties.LabelBackground: the background colour of a label.
package org.eclipse.cdt.dsf.ui.viewmodel.properties;

import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.swt.graphics.RGB;

@SuppressWarnings("restriction")
public class LabelBackground {

	private final RGB fBackground;

	public LabelBackground(RGB background) {
		fBackground = background;
	}

	/** Sets the background in the given column of the update. */
	public void updateAttribute(ILabelUpdate update, int columnIndex) {
		update.setBackground(fBackground, columnIndex);
	}
}
