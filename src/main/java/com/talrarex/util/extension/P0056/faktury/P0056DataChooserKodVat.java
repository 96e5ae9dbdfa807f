/*
 * Filters the VAT code list from IScalaSystemIntegration to entries whose code or description
 * contains the typed text, ignoring case, and pages the result. Each kept entry has its VAT
 * percentage rewritten as a whole number.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserKodVat
{
	private static int iloscWynikow = 0;
	public static Logger log = Logger.getLogger(P0056DataChooserKodVat.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, // informacje o sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		
		List<Map<String, String>> tempResults = 
				IScalaSystemIntegration.getListVatCode();
		
		for(Map<String, String> oneResult : tempResults) {
			String kod = oneResult.get("kod_vat");
			String opis = oneResult.get("kod_vat_opis");
			// Every entry must carry kod_vat and kod_vat_opis, and the criteria must carry the
			// query, for these lowercase tests to run.
			if( kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()) || 
				opis.toLowerCase().contains(wpisanaWartosc.toLowerCase()) )
			{
				//Trochę przerobione dane
				String procent_vat = 
						oneResult.get("procent_vat");
				// Math.round rounds half up, so "7.5" becomes "8" and "23.0" becomes "23". A
				// non-numeric value throws, since nothing here catches it.
				procent_vat = String.valueOf(
						 Math.round( Double.valueOf( procent_vat ) )
					  );
				// The entry map is changed in place, and that same map is returned.
				oneResult.put("procent_vat", procent_vat);
				results.add(oneResult);
			}
		}
		
		iloscWynikow = results.size();
		
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}		

		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
