package com.fenvavio.utils.general;

import java.lang.reflect.Field;

/**
 * Access to fields that a class does not make visible. A field that is not there throws
 * IllegalStateException.
 */
public class ReflectionUtils {

	private static Field getDeclaredField(Class<?> declaringClass, String fieldName) {
		try {
			Field field = declaringClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			throw new IllegalStateException(declaringClass.getName() + '.' + fieldName, e);
		}
	}

	/**
	 * Reads the field that declaringClass declares from target.
	 */
	public static Object getField(Class<?> declaringClass, Object target, String fieldName) {
		try {
			return getDeclaredField(declaringClass, fieldName).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(fieldName, e);
		}
	}

	/**
	 * Sets the field that declaringClass declares in target, and returns its old value.
	 */
	public static Object setField(Class<?> declaringClass, Object target, String fieldName, Object value) {
		Field field = getDeclaredField(declaringClass, fieldName);
		try {
			Object old = field.get(target);
			field.set(target, value);
			return old;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(fieldName, e);
		}
	}
}
