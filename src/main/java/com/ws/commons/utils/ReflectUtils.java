package com.ws.commons.utils;

/**
 * Creates objects by class name.
 */
public class ReflectUtils {

	/**
	 * Creates an instance with the class's no-arg constructor.
	 */
	public static Object newObject(String class_name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The class needs an accessible no-arg constructor. Checked exceptions from that
		// constructor pass through undeclared.
		return Class.forName(class_name).newInstance();
	}
}
