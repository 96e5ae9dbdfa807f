/*
 * Serves a paged contractor picker. It loads the whole contractor list from the integration class
 * and keeps the entries whose field, chosen by the "searchKey" custom key (NIP, NAZWA or NUMER),
 * contains the typed query, ignoring case. Each kept entry gets a payment due date worked out from
 * the invoice issue date and its payment condition. The size method runs the same search with no
 * page limit and counts the matches.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *	Selektor danych dla kontrahenta w oparciu o tabelę kontrahentów z iScala.
 *  Wyszukiwanie approksymacyjne dla nazwy, numeru lub NIP.
 */

public class P0056DataChooserDostawca {

	/**
	 * Static, so all instances share it, and each search overwrites it with its own match count.
	 */
	private static int iloscWynikow;
	public static Logger log = Logger.getLogger(P0056DataChooserDostawca.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys){
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	
		String data_wystawienia_faktury = mCriteria.get("data_wystawienia_faktury");
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		String klucz = mCustomKeys.get("searchKey");
		
		// Called with empty filters, so the whole list is fetched and narrowed here in memory.
		List<Map<String, String>> tempResults= IScalaSystemIntegration.getListContractor("", "", "");
		//filtrowanie danych aby paseły do wpisanego tekstu
		for(Map<String, String> oneResult: tempResults){	
			String wartosc_do_porownania = "";
			if(klucz.compareTo("NIP")==0){
				wartosc_do_porownania = oneResult.get("nip");
			} else if(klucz.compareTo("NAZWA")==0){
				wartosc_do_porownania = oneResult.get("nazwa_dostawcy");
			} else if(klucz.compareTo("NUMER")==0) {
				wartosc_do_porownania = oneResult.get("nr_dostawcy");
			}
			
			if( wartosc_do_porownania.toLowerCase().contains(wpisanaWartosc.toLowerCase()) ) {
				// Only matching entries get a due date, computed from the issue date in the
				// criteria.
				oneResult.put("termin_platnosci", 
						P0056Tools.addPaymentTermToDate(data_wystawienia_faktury,oneResult.get("warunek_platnosci")));
				results.add(oneResult);
			}
		}
		
		iloscWynikow = results.size();
		// Paging example: start 10, limit 10 and 15 matches return items 10 to 14. A start past
		// the match count gives an empty list.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) nEndItem = results.size();
	    return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	
	}
	

	public int getDataChooserResultSize(
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	

}
