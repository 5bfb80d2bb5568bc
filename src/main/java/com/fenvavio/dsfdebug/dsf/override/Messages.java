/*
 * Looks up strings in one resource bundle, loaded once when the class initializes.
 */
package com.fenvavio.dsfdebug.dsf.override;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.fenvavio.dsfdebug.dsf.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// An absent key returns, for example, !title! rather than throwing.
			return '!' + key + '!';
		}
	}

	private Messages() {
	}
}
