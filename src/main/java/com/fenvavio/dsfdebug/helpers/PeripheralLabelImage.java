/*
 * A DSF LabelImage whose descriptor the plug-in activator loads from the given path; PERIPHERAL,
 * MEMORY and COPROCESSOR are the image keys to pass in.
 */
package com.fenvavio.dsfdebug.helpers;

import com.fenvavio.dsfdebug.Activator;

import org.eclipse.cdt.dsf.ui.viewmodel.properties.LabelImage;

public class PeripheralLabelImage extends LabelImage {
	public static final String PERIPHERAL = "peripheralInstance"; //$NON-NLS-1$
	public static final String MEMORY = "memoryInstance"; //$NON-NLS-1$
	public static final String COPROCESSOR = "coprocessorInstance"; //$NON-NLS-1$

	public PeripheralLabelImage(String imagePath) {
		super(Activator.getDefault().getImageDescriptor(imagePath));
	}
}
