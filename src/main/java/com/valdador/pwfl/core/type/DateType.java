package com.valdador.pwfl.core.type;

/**
 * A date (LocalDate) or a date with time (LocalDateTime), read from "yyyy-MM-dd" and
 * "yyyy-MM-dd HH:mm[:ss]" text or from a java.util.Date.
 */
public class DateType<T> extends BasicType<T> {

	DateType(String name, Class<T> javaType) {
		super(name, javaType);
	}
}
