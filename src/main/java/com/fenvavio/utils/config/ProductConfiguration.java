package com.fenvavio.utils.config;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The settings of the installed product: its images and its licence.
 */
public class ProductConfiguration {

	/** The product images of this bundle, by index: 0 is the console icon. */
	private static final String[] PRODUCT_IMAGES = { "icons/icon_16x16.png" }; //$NON-NLS-1$

	private static final ProductConfiguration settings = new ProductConfiguration();

	public static ProductConfiguration getConfigurationSettings() {
		return settings;
	}

	/**
	 * Whether the licence for the project has expired. No licence is installed, so it always has.
	 */
	public boolean checkLicenseExpired(String projectName) {
		return true;
	}

	/**
	 * The product image of that index, or null when there is no such image.
	 */
	public static ImageDescriptor getProductImageDescriptor(int index) {
		Bundle bundle = FrameworkUtil.getBundle(ProductConfiguration.class);
		URL url = (bundle != null && index >= 0 && index < PRODUCT_IMAGES.length)
				? FileLocator.find(bundle, new Path(PRODUCT_IMAGES[index]), null) : null;
		return (url != null) ? ImageDescriptor.createFromURL(url) : null;
	}
}
