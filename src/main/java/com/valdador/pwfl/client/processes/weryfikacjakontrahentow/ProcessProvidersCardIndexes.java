package com.valdador.pwfl.client.processes.weryfikacjakontrahentow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The contractors' card index of the contractor verification process: the city text of a card
 * holds the post code and the city ("00-950 Warszawa").
 */
public class ProcessProvidersCardIndexes {

	private static final Pattern POST_CODE = Pattern.compile("\\d{2}-\\d{3}");

	/**
	 * The city text without its post code; empty where there is no text.
	 */
	public static String getContractorCityFromText(String text) {
		if (text == null) {
			return "";
		}
		return POST_CODE.matcher(text).replaceFirst("").replaceAll("^[\\s,]+|[\\s,]+$", "");
	}

	/**
	 * The post code of the city text; empty where it holds none.
	 */
	public static String getContractorPostCodeFromText(String text) {
		if (text == null) {
			return "";
		}
		Matcher matcher = POST_CODE.matcher(text);
		return matcher.find() ? matcher.group() : "";
	}
}
