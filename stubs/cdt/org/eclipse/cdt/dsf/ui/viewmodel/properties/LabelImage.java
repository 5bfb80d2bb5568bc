// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.ui.viewmodel.properties.LabelImage: the image of a label.
package org.eclipse.cdt.dsf.ui.viewmodel.properties;

import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.jface.resource.ImageDescriptor;

@SuppressWarnings("restriction")
public class LabelImage {

	private final ImageDescriptor fImageDescriptor;

	public LabelImage(ImageDescriptor image) {
		fImageDescriptor = image;
	}

	/** Sets the image in the given column of the update. */
	public void updateAttribute(ILabelUpdate update, int columnIndex) {
		update.setImageDescriptor(fImageDescriptor, columnIndex);
	}
}
