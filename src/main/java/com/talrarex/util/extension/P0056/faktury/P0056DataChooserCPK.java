package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.IScalaSystemIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserCPK {
	/**
	 * The count is static and holds the size of the latest search for all callers; the size
	 * method counts the matches for its own criteria instead.
	 */
	private static int iloscWynikow;
	public static Logger log = Logger.getLogger(P0056DataChooserCPK.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys){
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	
		String data = "";
		if(mCriteria.containsKey("data_wystawienia_faktury")){
			data = mCriteria.get("data_wystawienia_faktury");
		} else if(mCriteria.containsKey("data_rozliczenia")){
			data = mCriteria.get("data_rozliczenia");
		}
		
		String rok = "";
		// The year is used only for a 10-character date: "2017-07-25" gives "2017". Otherwise ""
		// is passed.
		if(data.length()==10){
			rok = data.substring(0, 4);
		}
		
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		
		List<Map<String, String>> tempResults= IScalaSystemIntegration.getListCpk(rok);
		
		//filtrowanie danych aby paseły do wpisanego tekstu
		for(Map<String, String> oneResult: tempResults){	
			String kod = oneResult.get("numer");
			String opis = oneResult.get("opis");
			
			//przeszukanie wszystkich dostepnych pól wg których
			//moze sie odbywac wyszukiwanie danych
			if( (kod.toLowerCase().contains(wpisanaWartosc.toLowerCase())) || 
					(opis.toLowerCase().contains(wpisanaWartosc.toLowerCase())) ) {
				results.add(oneResult);
			}
		}
		
		iloscWynikow = results.size();
		// Paging example: start 20, limit 10 and 25 matches return items 20 to 24. A start beyond
		// the match count gives no rows.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) nEndItem = results.size();
	    return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	
	}
	

	public int getDataChooserResultSize(
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	

}
