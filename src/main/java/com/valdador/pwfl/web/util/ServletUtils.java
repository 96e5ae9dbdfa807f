package com.valdador.pwfl.web.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the values of request parameters.
 */
public class ServletUtils {

	/**
	 * The number that the text holds; null where it is blank.
	 */
	public static Long readLong(String value) {
		return StringUtils.isBlank(value) ? null : Long.valueOf(value.trim());
	}
}
