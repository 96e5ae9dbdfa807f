package com.valdador.pwfl.workflow.process;

/**
 * The type of a process index, read from the Java type of its data field.
 */
public enum IndexType {

	STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE, DATETIME;

	/**
	 * Maps a Java type name (e.g. java.lang.Long) to its index type; any other type is searched as
	 * a string.
	 */
	public static IndexType fromString(String javaType) {
		String simple = javaType == null ? "" : javaType.substring(javaType.lastIndexOf('.') + 1);
		switch (simple) {
			case "Integer": return INTEGER;
			case "Long": return LONG;
			case "Double": return DOUBLE;
			case "Boolean": return BOOLEAN;
			case "Date": return DATE;
			case "Timestamp": return DATETIME;
			default: return STRING;
		}
	}
}
