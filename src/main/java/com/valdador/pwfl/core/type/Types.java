package com.valdador.pwfl.core.type;

import com.valdador.pwfl.customfile.ComponentFile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Every workflow type, looked up by name (case does not matter, so XPDL's "STRING" and a
 * declaration's "string" are the same type), by Java class, and the conversions between values.
 */
public final class Types {

	private static final Map<String, Type<?>> TYPES = new LinkedHashMap<>();

	public static final BasicType<String> STRING = register(new BasicType<>("string", String.class));
	public static final BasicType<Long> INTEGER = register(new BasicType<>("integer", Long.class));
	public static final BasicType<Double> FLOAT = register(new BasicType<>("float", Double.class));
	public static final BasicType<Boolean> BOOLEAN = register(new BasicType<>("boolean", Boolean.class));
	public static final DateType<LocalDate> DATE = register(new DateType<>("date", LocalDate.class));
	public static final DateType<LocalDateTime> DATETIME = register(new DateType<>("datetime", LocalDateTime.class));
	/** A variable, given by its id. */
	public static final Type<String> VARIABLE = register(new Reference<>("variable", String.class));
	/** A function call declaration. */
	public static final Type<Object> FUNCTION = register(new Reference<>("function", Object.class));
	/** The records of a form's table. */
	public static final Type<Object> TABLE_STORE = register(new Reference<>("tablestore", Object.class));
	/** A file of the custom files, given by its id. */
	public static final Type<ComponentFile> FILE = register(new Reference<>("file", ComponentFile.class));

	public static final ArrayType<String> STRING_ARRAY = register(new ArrayType<>(STRING));
	public static final ArrayType<Long> INTEGER_ARRAY = register(new ArrayType<>(INTEGER));
	public static final ArrayType<Double> FLOAT_ARRAY = register(new ArrayType<>(FLOAT));
	public static final ArrayType<Boolean> BOOLEAN_ARRAY = register(new ArrayType<>(BOOLEAN));
	public static final ArrayType<LocalDate> DATE_ARRAY = register(new ArrayType<>(DATE));
	public static final ArrayType<LocalDateTime> DATETIME_ARRAY = register(new ArrayType<>(DATETIME));
	public static final ArrayType<String> VARIABLE_ARRAY = register(new ArrayType<>(VARIABLE));
	public static final ArrayType<Object> FUNCTION_ARRAY = register(new ArrayType<>(FUNCTION));

	private static final DateTimeFormatter DATETIME_TEXT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter DATETIME_SECONDS_TEXT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	private Types() {
	}

	private static <T extends Type<?>> T register(T type) {
		TYPES.put(type.name(), type);
		return type;
	}

	/**
	 * The type of that name, or null when there is none.
	 */
	public static Type<?> get(String name) {
		return name == null ? null : TYPES.get(name.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * The type whose values a Java class holds: wrappers and primitives of whole numbers are
	 * INTEGER, of fractions FLOAT, arrays are the element's array type; null when there is none.
	 */
	public static Type<?> typeOf(Class<?> javaClass) {
		if (javaClass.isArray()) {
			Type<?> element = typeOf(javaClass.getComponentType());
			return element == null ? null : get(element.name() + "[]");
		}
		if (javaClass == int.class || javaClass == long.class || javaClass == Integer.class || javaClass == Short.class || javaClass == short.class) {
			return INTEGER;
		}
		if (javaClass == double.class || javaClass == float.class || javaClass == Float.class) {
			return FLOAT;
		}
		if (javaClass == boolean.class) {
			return BOOLEAN;
		}
		for (Type<?> type : TYPES.values()) {
			if (type instanceof BasicType && type.javaType() == javaClass) {
				return type;
			}
		}
		return null;
	}

	public static boolean isArray(Type<?> type) {
		return type instanceof ArrayType;
	}

	/**
	 * Converts a value to the given class: numbers, booleans and dates from their text, numbers
	 * between each other, dates between java.util.Date and the joda dates; null and blank text
	 * (for anything but String) give null.
	 */
	@SuppressWarnings("unchecked")
	static <V> V convert(Object value, Class<V> target) {
		if (value == null || target.isInstance(value)) {
			return (V) value;
		}
		if (target == String.class) {
			return (V) value.toString();
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			if (text.isEmpty()) {
				return null;
			}
			return (V) fromText(text, target);
		}
		if (value instanceof Number) {
			Number number = (Number) value;
			if (target == Long.class) {
				return (V) Long.valueOf(number.longValue());
			} else if (target == Integer.class) {
				return (V) Integer.valueOf(number.intValue());
			} else if (target == Double.class) {
				return (V) Double.valueOf(number.doubleValue());
			} else if (target == Date.class) {
				return (V) new Date(number.longValue());
			}
		}
		if (value instanceof Date) {
			if (target == LocalDate.class) {
				return (V) LocalDate.fromDateFields((Date) value);
			} else if (target == LocalDateTime.class) {
				return (V) LocalDateTime.fromDateFields((Date) value);
			}
		}
		if (value instanceof LocalDate) {
			if (target == Date.class) {
				return (V) ((LocalDate) value).toDate();
			} else if (target == LocalDateTime.class) {
				return (V) ((LocalDate) value).toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
			}
		}
		if (value instanceof LocalDateTime) {
			if (target == Date.class) {
				return (V) ((LocalDateTime) value).toDate();
			} else if (target == LocalDate.class) {
				return (V) ((LocalDateTime) value).toLocalDate();
			}
		}
		throw new IllegalArgumentException("Cannot convert [" + value + "] of " + value.getClass().getName() + " to " + target.getName());
	}

	private static Object fromText(String text, Class<?> target) {
		if (target == Long.class) {
			return new BigDecimal(text).longValue();
		} else if (target == Integer.class) {
			return new BigDecimal(text).intValue();
		} else if (target == Double.class) {
			return Double.valueOf(text);
		} else if (target == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (target == LocalDate.class) {
			return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
		} else if (target == LocalDateTime.class) {
			return parseDateTime(text);
		} else if (target == Date.class) {
			return parseDateTime(text).toDate();
		}
		throw new IllegalArgumentException("Cannot convert [" + text + "] to " + target.getName());
	}

	private static LocalDateTime parseDateTime(String text) {
		if (text.length() == 10) {
			return LocalDate.parse(text).toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
		}
		if (text.length() == 16 && text.charAt(10) == ' ') {
			return DATETIME_TEXT.parseLocalDateTime(text);
		}
		if (text.length() == 19 && text.charAt(10) == ' ') {
			return DATETIME_SECONDS_TEXT.parseLocalDateTime(text);
		}
		return ISODateTimeFormat.localDateOptionalTimeParser().parseLocalDateTime(text);
	}

	/**
	 * A type whose values the parsers handle themselves (a variable id, a function declaration);
	 * it has no JSON form of its own.
	 */
	private static final class Reference<T> implements Type<T> {

		private final String name;
		private final Class<T> javaType;

		private Reference(String name, Class<T> javaType) {
			this.name = name;
			this.javaType = javaType;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public Class<T> javaType() {
			return javaType;
		}

		@Override
		public T read(Object value) {
			return Types.convert(value, javaType);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
