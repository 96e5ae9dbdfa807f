/*
 * Builds the financial account list for the invoice's year and keeps only accounts whose number or
 * description contains the typed query, case-insensitively. It then returns the page that start
 * and limit select. The result size is found by running the same filter again with no page limit.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserKontoFin {
	
	private static int iloscWynikow = 0;
	
	public static Logger log = Logger.getLogger(P0056DataChooserKontoFin.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, // informacje
																																							// o
																																							// sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		//Odczytanie roku ze sprawdzanej / dodawanej faktury
		String data_wystawienia_faktury = mCriteria.get("data_wystawienia_faktury");
		
		String rok = "";
		// Only a date of exactly ten characters gives a year, taken from its first four
		// characters. Any other length passes an empty year to getListAccountsFin.
		if(data_wystawienia_faktury.length() == 10) {
			rok = data_wystawienia_faktury.substring(0, 4);
		}
		
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();

		List<Map<String, String>> tempResults = IScalaSystemIntegration.getListAccountsFin( rok );

		for (Map<String, String> oneResult : tempResults) {
			String kod = oneResult.get("numer");
			String opis = oneResult.get("opis");
			// Both sides are lowercased, so matching ignores case. An empty query matches every
			// account.
			if (kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()) || opis.toLowerCase().contains(wpisanaWartosc.toLowerCase())) {
				results.add(oneResult);
			}
		}

		iloscWynikow = results.size();
		
		// With 25 matches, start 20 and limit 10, the end is clamped to 25 and rows 20 to 24 are
		// returned. A start past the end gives an empty list.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}

		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Start 0 keeps start plus Integer.MAX_VALUE from overflowing, so the page covers every
		// match.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
