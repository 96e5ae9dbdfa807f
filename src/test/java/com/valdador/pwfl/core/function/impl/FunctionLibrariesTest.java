/*
 * Calls the string and conversion function objects directly and checks their rules: half-up
 * rounding with chosen separators, filling text patterns, and removal when a regular-expression
 * replacement is null.
 */
package com.valdador.pwfl.core.function.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The rules of the workflow functions that forms and conditions call: rounding, number formats and
 * text patterns.
 */
class FunctionLibrariesTest {

	private final StringFunctions strings = new StringFunctions();
	private final ConvertFunctions convert = new ConvertFunctions();

	@Test
	void numbersRoundHalfUpWithTheGivenSeparators() {
		// Halves round away from zero: 2.5 gives "3", and -2.5 becomes -3, not -2. The third
		// argument is the decimal mark and the fourth the grouping mark, so 1234.567 gives "1
		// 234,57".
		assertEquals("3", strings.format(2.5, 0, ",", " "));
		assertEquals("1 234,57", strings.format(1234.567, 2, ",", " "));
		assertEquals(3L, convert.toInteger(2.5));
		assertEquals(-3L, convert.toInteger(-2.5));
		assertFalse(convert.toBoolean((Long) null));
	}

	@Test
	void patternsAreFilledCharacterByCharacter() {
		assertEquals("12-34", strings.formatText("##-##", new String[] { "12", "34" }));
		// With one input only the first "#" is filled, and the rest of the pattern stays as
		// written.
		assertEquals("1#-##", strings.formatText("##-##", new String[] { "1" }));
		assertEquals("abc", strings.substringLast("abc", 5));
	}

	@Test
	void aMissingReplacementRemovesWhatTheRegexpMatches() {
		assertEquals("ab", strings.replaceRegexp("a-b", "-", null));
	}
}
