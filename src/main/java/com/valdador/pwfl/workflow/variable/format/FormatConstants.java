package com.valdador.pwfl.workflow.variable.format;

/**
 * Limits of the display formats of variables.
 */
public final class FormatConstants {

	/**
	 * The decimal places shown for a float without a format: as many as a double holds.
	 */
	public static final int UNLIMITED_DECIMAL_PRECISION = 15;

	private FormatConstants() {
	}
}
