package com.valdador.pwfl.archive;

import java.sql.Timestamp;
import java.time.LocalDate;

/**
 * The type of a document class index's value.
 */
public enum IndexType {
	STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE, DATETIME;

	/**
	 * The value of this type that the text names, comparable with others of the type: a date from
	 * its first ten characters (yyyy-MM-dd), a date and time as a timestamp writes it.
	 */
	public Object parse(String value) {
		return switch (this) {
			case INTEGER -> Integer.valueOf(value.trim());
			case LONG -> Long.valueOf(value.trim());
			case DOUBLE -> Double.valueOf(value.trim());
			case BOOLEAN -> Boolean.valueOf(value.trim());
			case DATE -> LocalDate.parse(value.trim().substring(0, Math.min(10, value.trim().length())));
			case DATETIME -> Timestamp.valueOf(value.trim()).toLocalDateTime();
			case STRING -> value;
		};
	}
}
