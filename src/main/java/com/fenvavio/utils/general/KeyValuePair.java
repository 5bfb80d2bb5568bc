/*
 * Holds an unchangeable key and value; only the value has a getter.
 */
package com.fenvavio.utils.general;

/**
 * A named value.
 */
public class KeyValuePair {

	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Key "port", value "80" gives "port=80".
		return key + '=' + value;
	}
}
