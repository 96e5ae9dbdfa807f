/*
 * Text helpers: joining arrays of each supported element type, case changes, substrings,
 * searching, plain and regex replacement, splitting, and formatting of numbers and placeholders.
 * Most methods pass their text arguments through the private string helper, which turns null into
 * "", so null input acts as empty text instead of throwing. Joins turn every element into a token,
 * with null elements becoming empty tokens, and hand the list to Spring's
 * collectionToDelimitedString. Number formatting builds a new DecimalFormat from a decimal length
 * and separator characters on each call.
 */
package com.valdador.pwfl.core.function.impl;

import com.google.common.collect.Lists;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.util.StringUtils;

@Functions
@FunctionsScript("/functions/string.js")
public class StringFunctions {
	@Function
	public String concat(String[] strings) {
		// Joining with an empty separator concatenates the strings.
		return join(strings, "");
	}

	@Function
	public String join(String[] strings) {
		return join(strings, " ");
	}

	@Function
	public String join(Long[] numbers) {
		return joinObjects(numbers, " ");
	}

	@Function
	public String join(Double[] numbers) {
		return joinObjects(numbers, " ");
	}

	@Function
	public String join(Boolean[] booleans) {
		return joinObjects(booleans, " ");
	}

	@Function
	public String join(LocalDate[] dates) {
		return joinDates(dates, " ");
	}

	@Function
	public String join(LocalDateTime[] dates) {
		return joinDateTimes(dates, " ");
	}

	@Function
	public String join(String[] strings, String separator) {
		return joinObjects(strings, separator);
	}

	@Function
	public String join(Long[] numbers, String separator) {
		return joinObjects(numbers, separator);
	}

	@Function
	public String join(Double[] numbers, String separator) {
		return joinObjects(numbers, separator);
	}

	@Function
	public String join(Boolean[] booleans, String separator) {
		return joinObjects(booleans, separator);
	}

	@Function
	public String join(LocalDate[] dates, String separator) {
		return joinDates(dates, separator);
	}

	@Function
	public String join(LocalDateTime[] dateTimes, String separator) {
		return joinDateTimes(dateTimes, separator);
	}

	public String joinDates(LocalDate[] dates, String separator) {
		List<String> tokens = Lists.newArrayList();
		// A null array throws NullPointerException. Null elements keep their place as empty
		// tokens, so a date followed by null, joined with ",", ends in a trailing comma.
		for (LocalDate date : dates) {
			if (date == null) {
				tokens.add("");
			} else {
				String formatedDate = date.toString("yyyy-MM-dd");
				tokens.add(formatedDate);
			}
		}
		return StringUtils.collectionToDelimitedString(tokens, separator);

	}

	public String joinDateTimes(LocalDateTime[] dateTimes, String separator) {
		List<String> tokens = Lists.newArrayList();
		for (LocalDateTime dateTime : dateTimes) {
			if (dateTime == null) {
				tokens.add("");
			} else {
				String formatedDate = dateTime.toString("yyyy-MM-dd HH:mm:ss");
				tokens.add(formatedDate);
			}
		}
		return StringUtils.collectionToDelimitedString(tokens, separator);
	}

	public String joinObjects(Object[] objects, String separator) {
		List<Object> tokens = Lists.newArrayList();
		// For example, {"a", null, "b"} with "," gives "a,,b". Non-null objects are written
		// through their toString.
		for (Object string : objects) {
			if (string == null) {
				tokens.add("");
			} else {
				tokens.add(string);
			}
		}
		return StringUtils.collectionToDelimitedString(tokens, separator);
	}
	
	@Function
	public String capitalize(String text) {
		return StringUtils.capitalize(string(text));
	}

	@Function
	public String lowerCase(String text) {
		return string(text).toLowerCase();
	}

	@Function
	public String upperCase(String text) {
		return string(text).toUpperCase();
	}

	@Function
	public String substring(String text, int start) {
		return string(text).substring(start);
	}

	@Function
	public String substring(String text, int start, int length) {
		String t = string(text);
		// The end is clamped to the text length: "abcdef" with start 2 and length 10 gives end
		// min(12, 6) = 6, so the result is "cdef". A start beyond the length still throws.
		return t.substring(start, Math.min(start + length, t.length()));
	}

	@Function
	public String substringLast(String s, int nChars) {
		String t = string(s);
		// Text shorter than nChars is returned whole: "abc" with 5 gives "abc", while "abcdef"
		// with 2 gives "ef".
		return t.length() >= nChars ? t.substring(t.length() - nChars) : t;
	}

	@Function
	public boolean matchesRegexp(String text, String regexp) {
		// Pattern.matches needs the whole text to match, not just a part of it.
		return Pattern.matches(string(regexp), string(text));
	}

	@Function
	public String replace(String text, String pattern, String replacement) {
		// A null or empty pattern returns text unchanged, even when text is null, so the
		// null-to-empty mapping used below does not apply.
		if (pattern == null || pattern.isEmpty()) {
			return text;
		}

		return string(text).replace(string(pattern), string(replacement));
	}

	@Function
	public String replaceRegexp(String text, String regex, String replacement) {
		if (regex == null || regex.isEmpty()) {
			return text;
		}

		final Matcher matcher = Pattern.compile(string(regex)).matcher(string(text));
		// quoteReplacement makes $ and \ in the replacement literal, so group references such as
		// $1 are not expanded.
		return matcher.replaceAll(Matcher.quoteReplacement(string(replacement)));
	}

	@Function
	public String trim(String text) {
		return string(text).trim();
	}

	@Function
	public String emptyString() {
		return "";
	}

	@Function
	public String format(double value, long decimalLen, String decimalSeparator, String thousandSeparator) {
		DecimalFormat df = getDecimalFormat(decimalLen, decimalSeparator, thousandSeparator);
		// HALF_UP rounds ties away from zero, so with decimalLen 0 the value 2.5 gives "3".
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(value);
	}

	@Function
	public String format(long value, long decimalLen, String decimalSeparator, String thousandSeparator) {
		DecimalFormat df = getDecimalFormat(decimalLen, decimalSeparator, thousandSeparator);
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(value);
	}

	@Function
	public String formatText(String schema, String[] parameters) {
		return formatText(schema, parameters, "#");
	}

	// Each character of the parameters fills the next placeholder matched by customRegex
	@Function
	public String formatText(String schema, String[] parameters, String customRegex) {
		// Schema "##-##" with {"12", "34"} gives "12-34". Characters left over once no match
		// remains change nothing. customRegex is a regular expression, so characters such as "."
		// must be escaped to match literally. A null schema or null parameters throw
		// NullPointerException.
		for (String parameter : parameters) {
			for (char c : parameter.toCharArray()) {
				schema = schema.replaceFirst(customRegex, Matcher.quoteReplacement(String.valueOf(c)));
			}
		}
		return schema;
	}

	@Function
	public int length(String text) {
		// Here null is checked directly and counts as length 0.
		return text == null ? 0 : text.length();
	}

	@Function
	public String[] split(String text, String regex) {
		// String.split drops trailing empty strings: "a,b,," split by "," gives {"a", "b"}.
		return string(text).split(string(regex));
	}

	@Function
	public int indexOf(String text, String searchText) {
		return string(text).indexOf(string(searchText));
	}

	@Function
	public int indexOf(String text, String searchText, int start) {
		// A negative start searches from 0. A start at or past the end gives -1 for a non-empty
		// searchText.
		return string(text).indexOf(string(searchText), start);
	}

	@Function
	public int lastIndexOf(String text, String searchText) {
		return string(text).lastIndexOf(string(searchText));
	}

	@Function
	public int lastIndexOf(String text, String searchText, int start) {
		return string(text).lastIndexOf(string(searchText), start);
	}

	@Function
	public String newLine() {
		// Returns a carriage return followed by a line feed.
		return "\r\n";
	}

	private DecimalFormat getDecimalFormat(long decimalLen, String decimalSeparator, String thousandSeparator) {
		// The default locale's symbols are used for anything not set below, such as the minus
		// sign.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		String pattern = "#,##0";

		// Without a thousand separator the pattern has no grouping. Otherwise only the first
		// character of thousandSeparator is used.
		if (thousandSeparator == null || thousandSeparator.equals("")) {
			pattern = "###0";
		} else {
			symbols.setGroupingSeparator(thousandSeparator.charAt(0));
		}

		// Appends decimalLen zeros, made by replacing the NUL characters of a new char array. With
		// decimalLen 2, decimal separator "," and thousand separator ".", the pattern is
		// "#,##0.00", and 1234.5 formats as "1.234,50".
		pattern = decimalLen > 0L ? pattern + "." + new String(new char[(int) decimalLen]).replace("\0", "0") : pattern;

		// decimalSeparator must be non-empty, because only its first character counts; a null or
		// empty value throws.
		symbols.setDecimalSeparator(decimalSeparator.charAt(0));

		return new DecimalFormat(pattern, symbols);
	}
	
	private String string(String text) {
		return text != null ? text : "";
	}
}
