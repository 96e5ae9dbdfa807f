/*
 * Converts between the scalar types Boolean, Long, Double, String, LocalDate and LocalDateTime,
 * and between arrays of them. Each array overload maps its elements one by one through the
 * matching scalar overload. Most of them go through convertArray, which allocates a result array
 * of the target type; the date array overloads use a stream instead. String-to-date parsing tries
 * a fixed list of Joda-Time patterns in order and throws IllegalArgumentException when none fits.
 * Most scalar conversions return null for null input, but toBoolean(Long) and toBoolean(Double)
 * return false.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.jooq.tools.StringUtils;

@Functions
@FunctionsScript("/functions/convert.js")
public class ConvertFunctions {

	@Function
	public String toString(Boolean value) {
		return toDefaultString(value);
	}

	@Function
	public String toString(Long value) {
		return toDefaultString(value);
	}

	@Function
	public String toString(Double value) {
		return toDefaultString(value);
	}

	@Function
	public String toString(LocalDate value) {
		if (value == null) {
			return null;
		}
		// The output is zero-padded, year first, with dashes, so toDate can read it back with its
		// first pattern.
		return value.toString("yyyy-MM-dd");
	}

	@Function
	public String toString(LocalDateTime value) {
		if (value == null) {
			return null;
		}
		return value.toString("yyyy-MM-dd HH:mm:ss");
	}

	@Function
	public String[] toStringArray(Boolean[] array) {
		// Null elements stay null, because toDefaultString maps null to null.
		return convertArray(String.class, array, (source) -> this.toString(source));
	}

	@Function
	public String[] toStringArray(Long[] array) {
		return convertArray(String.class, array, (source) -> this.toString(source));
	}

	@Function
	public String[] toStringArray(Double[] array) {
		return convertArray(String.class, array, (source) -> this.toString(source));
	}

	@Function
	public String[] toStringArray(LocalDate[] array) {
		return convertArray(String.class, array, (source) -> this.toString(source));
	}

	@Function
	public String[] toStringArray(LocalDateTime[] array) {
		return convertArray(String.class, array, (source) -> this.toString(source));
	}

	@Function
	public Boolean toBoolean(String value) {
		// Only "true", in any letter case, gives true; null, "yes" and "1" all give false.
		return Boolean.valueOf(value);
	}

	@Function
	public Boolean toBoolean(Long value) {
		// Null and zero give false. Any other value, negative ones included, gives true.
		return value != null && !value.equals(0L);
	}

	@Function
	public Boolean toBoolean(Double value) {
		// This compares with Double.equals, so -0.0 is not equal to 0.0 and gives true; NaN also
		// gives true.
		return value != null && !value.equals(0.0);
	}

	@Function
	public Boolean[] toBooleanArray(String[] array) {
		return convertArray(Boolean.class, array, (s) -> this.toBoolean(s));
	}

	@Function
	public Boolean[] toBooleanArray(Long[] array) {
		return convertArray(Boolean.class, array, (s) -> this.toBoolean(s));
	}

	@Function
	public Boolean[] toBooleanArray(Double[] array) {
		return convertArray(Boolean.class, array, (s) -> this.toBoolean(s));
	}

	@Function
	public Long toInteger(Boolean value) {
		if (value == null) {
			return null;
		}
		return value ? 1L : 0L;
	}

	@Function
	public Long toInteger(String value) {
		if (value == null) {
			return null;
		}
		// Accepts only whole numbers in decimal form; "1.5" or " 1" throws NumberFormatException.
		return Long.valueOf(value);
	}

	@Function
	public Long toInteger(Double value) {
		if (value == null) {
			return null;
		}
		// new BigDecimal(double) takes the exact binary value, which is then rounded half away
		// from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2.
		return new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
	}

	@Function
	public Long[] toIntegerArray(Boolean[] array) {
		return convertArray(Long.class, array, (s) -> this.toInteger(s));
	}

	@Function
	public Long[] toIntegerArray(String[] array) {
		return convertArray(Long.class, array, (s) -> this.toInteger(s));
	}

	@Function
	public Long[] toIntegerArray(Double[] array) {
		return convertArray(Long.class, array, (s) -> this.toInteger(s));
	}

	@Function
	public Double toFloat(Boolean value) {
		if (value == null) {
			return null;
		}
		return value ? 1.0 : 0.0;
	}

	@Function
	public Double toFloat(String value) {
		if (value == null) {
			return null;
		}
		// Double.valueOf ignores surrounding whitespace and throws NumberFormatException for text
		// that is not a number.
		return Double.valueOf(value);
	}

	@Function
	public Double toFloat(Integer value) {
		if (value == null) {
			return null;
		}
		return value.doubleValue();
	}

	@Function
	public Double[] toFloatArray(Boolean[] array) {
		return convertArray(Double.class, array, (s) -> this.toFloat(s));
	}

	@Function
	public Double[] toFloatArray(String[] array) {
		return convertArray(Double.class, array, (s) -> this.toFloat(s));
	}

	@Function
	public Double[] toFloatArray(Integer[] array) {
		return convertArray(Double.class, array, (s) -> this.toFloat(s));
	}

	@Function
	public LocalDate toDate(String value) {
		// Null and "" give null. Any other text that no pattern fits throws.
		return StringUtils.isEmpty(value) ? null : convertToDate(value);
	}

	@Function
	public LocalDateTime toDateTime(String value) {
		return StringUtils.isEmpty(value) ? null : convertToDateTime(value);
	}

	@Function
	public LocalDate[] toDateArray(String[] array) {
		// Null or empty elements become null dates through toDate. A single element that cannot be
		// parsed makes the whole call throw.
		return Arrays.stream(array).map(s -> this.toDate(s)).toArray(LocalDate[]::new);
	}

	@Function
	public LocalDateTime[] toDateTimeArray(String[] array) {
		return Arrays.stream(array).map(s -> this.toDateTime(s)).toArray(LocalDateTime[]::new);
	}

	private String toDefaultString(Object value) {
		return value != null ? value.toString() : null;
	}

	// Parses the first 10 characters with the first pattern that fits
	private LocalDate convertToDate(String value) {
		// Patterns are tried lazily in order, and findFirst stops at the first success, so
		// year-first forms win over day-first ones. A value shorter than ten characters throws
		// IndexOutOfBoundsException for every pattern; that exception is caught, so the value ends
		// in the final IllegalArgumentException. Text after the tenth character, such as a time
		// part, is ignored.
		return Stream.of("Y-M-d", "Y.M.d", "d-M-Y", "d.M.Y").map(format -> {
			try {
				return LocalDate.parse(value.substring(0, 10), DateTimeFormat.forPattern(format));
			} catch (IllegalArgumentException | UnsupportedOperationException | IndexOutOfBoundsException e) {
				return null;
			}
		}).filter(Objects::nonNull).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Given string cannot be converted to date: " + value));
	}

	// Parses the whole value with the first pattern that fits
	private LocalDateTime convertToDateTime(String value) {
		// Unlike convertToDate, the whole string must fit one pattern. A value with a time part
		// fails the four date-only patterns and is parsed by the first time pattern that fits. A
		// date-only value gives midnight.
		return Stream
				.of("Y-M-d", "Y.M.d", "d-M-Y", "d.M.Y", "Y-M-d H:m:s", "Y.M.d H:m:s", "d-M-Y H:m:s", "d.M.Y H:m:s")
				.map(format -> {
					try {
						return DateTimeFormat.forPattern(format).parseLocalDateTime(value);
					} catch (IllegalArgumentException | UnsupportedOperationException | IndexOutOfBoundsException e) {
						return null;
					}
				}).filter(Objects::nonNull).findFirst().orElseThrow(
						() -> new IllegalArgumentException("Given string cannot be converted to datetime: " + value));
	}

	@SuppressWarnings("unchecked")
	private <S, T> T[] convertArray(Class<T> target, S[] source, Convert<S, T> convert) {
		if (source == null) {
			return null;
		}
		// Array.newInstance creates an array whose runtime type is target, so the unchecked cast
		// holds and callers get a real String[] or Long[], not an Object[].
		T[] result = (T[]) Array.newInstance(target, source.length);
		for (int i = 0; i < result.length; i++) {
			// Null elements are passed on to the converter, which decides what they become.
			result[i] = convert.convert(source[i]);
		}
		return result;
	}

	/**
	 * A single-method interface, so the array overloads can pass lambdas.
	 */
	private static interface Convert<S, T> {

		T convert(S value);
	}

}
