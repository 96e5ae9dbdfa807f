package com.valdador.cuf.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic on amounts in decimal, as {@link com.talrarex.util.MathFunctions} (whose members it
 * also offers), so that no binary rounding residue is left.
 */
public class MathFunctions extends com.talrarex.util.MathFunctions {

	public static double multiply(double multiplicand, double multiplier) {
		return BigDecimal.valueOf(multiplicand).multiply(BigDecimal.valueOf(multiplier)).doubleValue();
	}

	/** Rounds half up to the given number of decimal places: 2.345 to 2 places gives 2.35. */
	public static double round(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** Adds in decimal: 0.1 + 0.2 gives 0.3. */
	public static double add(double augend, double addend) {
		return BigDecimal.valueOf(augend).add(BigDecimal.valueOf(addend)).doubleValue();
	}

	/** Adds in decimal, then rounds half up to the given number of places (VerifyInvoiceData). */
	public static double add(double augend, double addend, int places) {
		return round(add(augend, addend), places);
	}
}
