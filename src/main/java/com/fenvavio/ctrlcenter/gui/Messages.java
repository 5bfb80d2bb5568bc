/*
 * Returns localized strings from one resource bundle, loaded once when the class initializes, for
 * lookup by key.
 */
package com.fenvavio.ctrlcenter.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized strings for the control center's pages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.fenvavio.ctrlcenter.gui.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key becomes visible text instead of an exception, so key title gives
			// !title!.
			return '!' + key + '!';
		}
	}
}
