/*
 * Overloads for each element type (Boolean, String, Long, Double, LocalDate, LocalDateTime) read
 * one element of an array or its length. Two helpers turn whole arrays into text by calling the
 * single-value formatters of StringFunctions on each element. Text arrays are filled placeholder
 * by placeholder with StringFunctions.formatText. Numeric arrays become strings through
 * StringFunctions.format, with one set of separators for all elements.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Functions
@FunctionsScript("/functions/array.js")
public class ArrayFunctions {

	/**
	 * StringFunctions has no fields, so this one static instance serves every call.
	 */
	private static StringFunctions stringFunctions = new StringFunctions();

	@Function
	public Boolean item(int index, Boolean[] array) {
		// The index is zero-based. An index outside 0..length-1 throws
		// ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
		return array[index];
	}

	@Function
	public String item(int index, String[] array) {
		return array[index];
	}

	@Function
	public Long item(int index, Long[] array) {
		return array[index];
	}

	@Function
	public Double item(int index, Double[] array) {
		return array[index];
	}

	@Function
	public LocalDate item(int index, LocalDate[] array) {
		return array[index];
	}

	@Function
	public LocalDateTime item(int index, LocalDateTime[] array) {
		return array[index];
	}

	@Function
	public int length(Boolean[] array) {
		return array.length;
	}

	@Function
	public int length(String[] array) {
		return array.length;
	}

	@Function
	public int length(Long[] array) {
		return array.length;
	}

	@Function
	public int length(Double[] array) {
		return array.length;
	}

	@Function
	public int length(LocalDate[] array) {
		return array.length;
	}

	@Function
	public int length(LocalDateTime[] array) {
		return array.length;
	}

	@Function
	public String[] formatTextArray(String[] schema, String[] parameters) {
		// The placeholder pattern defaults to "#".
		return formatTextArray(schema, parameters, "#");
	}

	@Function
	public String[] formatTextArray(String[] schema, String[] parameters, String customRegex) {
		// Each element is rewritten in place and the same array is returned, so the caller's
		// schema array changes. Every element receives the same parameters, starting again from
		// their first character.
		for (int index = 0; index < schema.length; index++) {
			schema[index] = stringFunctions.formatText(schema[index], parameters, customRegex);
		}
		return schema;
	}

	@Function
	public String[] formatArray(double[] value, long decimalLen, String decimalSeparator, String thousandSeparator) {
		// The result is a new array of equal length, so the input stays untouched. Every element
		// uses the same decimal length and separators.
		String[] result = new String[value.length];
		for (int index = 0; index < result.length; index++) {
			result[index] = stringFunctions.format(value[index], decimalLen, decimalSeparator, thousandSeparator);
		}
		return result;
	}

	@Function
	public String[] formatArray(long[] value, long decimalLen, String decimalSeparator, String thousandSeparator) {
		String[] result = new String[value.length];
		for (int index = 0; index < result.length; index++) {
			// Whole numbers still get decimalLen zeros after the decimal separator; with
			// decimalLen 2, the value 5 becomes 5 followed by the separator and 00.
			result[index] = stringFunctions.format(value[index], decimalLen, decimalSeparator, thousandSeparator);
		}
		return result;
	}

}
