package com.talrarex.util;

import java.math.BigDecimal;

/**
 * Arithmetic on amounts and day counts in decimal, so that no binary rounding residue is left.
 */
public class MathFunctions {

	public static double subtract(double minuend, double subtrahend) {
		return BigDecimal.valueOf(minuend).subtract(BigDecimal.valueOf(subtrahend)).doubleValue();
	}
}
