/*
 * Finds SBU entries for the document's year from IScalaSystemIntegration.getListSbu, keeps those
 * whose number or description contains the typed text ignoring case, and pages the result.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserSBU
{
	private static int iloscWynikow = 0;
	public static Logger log = Logger.getLogger(P0056DataChooserSBU.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, // informacje o sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// Odczytanie roku ze sprawdzanej / dodawanej faktury/wniosku
		String data = "";
		// The invoice issue date takes precedence over the settlement date, and with neither key
		// the date stays empty.
		if( mCriteria.containsKey("data_wystawienia_faktury") ) {
			data = mCriteria.get("data_wystawienia_faktury");
		}
		else if( mCriteria.containsKey("data_rozliczenia") ) {
			data = mCriteria.get("data_rozliczenia");
		}

		String rok = "";
		// A ten-character date such as yyyy-MM-dd gives its first four characters as the year. Any
		// other length passes an empty year.
		if (data.length() == 10) {
			rok = data.substring(0, 4);
		}
		
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();

		List<Map<String, String>> tempResults = IScalaSystemIntegration.getListSbu( rok );

		for (Map<String, String> oneResult : tempResults) {
			String kod = oneResult.get("numer");
			String opis = oneResult.get("opis");
			if (kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()) || opis.toLowerCase().contains(wpisanaWartosc.toLowerCase())) {
				results.add(oneResult);
			}
		}
		
		iloscWynikow = results.size();
		
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}		

		// A start beyond the match count is reduced to it, which returns an empty list.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
