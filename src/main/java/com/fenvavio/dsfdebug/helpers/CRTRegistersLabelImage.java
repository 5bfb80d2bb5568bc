/*
 * A DSF LabelImage whose descriptor the plug-in activator loads from the given image path;
 * REGISTER and GROUP are image file names to pass in.
 */
package com.fenvavio.dsfdebug.helpers;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.cdt.dsf.ui.viewmodel.properties.LabelImage;

public class CRTRegistersLabelImage extends LabelImage {

	public static final String REGISTER = "corereg.gif"; //$NON-NLS-1$
	public static final String GROUP = "regbank.gif"; //$NON-NLS-1$

	public CRTRegistersLabelImage(String imagePath) {
		super(Activator.getDefault().getImageDescriptor(imagePath));
	}
}
