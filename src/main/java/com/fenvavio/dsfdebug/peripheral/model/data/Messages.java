/*
 * Serves localized strings from a resource bundle loaded once at class initialization.
 */
package com.fenvavio.dsfdebug.peripheral.model.data;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.fenvavio.dsfdebug.peripheral.model.data.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key such as title comes back as !title!, making the gap visible instead of
			// throwing.
			return '!' + key + '!';
		}
	}

	private Messages() {
	}
}
