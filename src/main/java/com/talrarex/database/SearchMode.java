package com.talrarex.database;

/**
 * How a search variable filters: by one value, or by a range between two.
 */
public enum SearchMode {
	SINGLE, RANGE;

	/**
	 * The mode stored under the name, or null for a blank or unknown one.
	 */
	public static SearchMode getEnum(String name) {
		for (SearchMode mode : values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return null;
	}
}
