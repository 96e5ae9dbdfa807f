package com.valdador.pwfl.p5000.automatictask.delegation;

import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.util.extension.P0066.Tools;

/**
 * The delegation settlement's currency helpers, handed on to the program's own: the national
 * bank's average rate of the last table before the day (PLN is 1), and a rate printed with four
 * decimals.
 */
public class DelegationTools {

	public static Double getCurrencyRateFromNbp(String currency, String currencyDate) {
		return P0056Tools.getCurrencyRateFromNbp(currency, currencyDate);
	}

	public static String changeDoubleFormat4(String value) {
		return Tools.format4(Double.valueOf(value));
	}
}
