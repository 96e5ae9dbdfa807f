package com.talrarex.util;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

/**
 * The program's settings that the legacy code reads as fields: the decimal separator is the first
 * character of the system parameter DecimalSeparator, read when the class is first used.
 */
public class PlusWorkflow
{
	public static char decimalSeparator = SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0);
}
