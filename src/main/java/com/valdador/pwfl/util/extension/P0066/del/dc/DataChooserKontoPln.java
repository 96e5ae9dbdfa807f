/*
 * Serves a paged, searchable list for a data chooser: candidate rows are kept when their "numer"
 * or "opis" contains the typed query, ignoring case. The number of matches is stored statically
 * for getDataChooserResultSize. That count is shared by all instances and reflects only the latest
 * getDataChooserResult call.
 */
package com.valdador.pwfl.util.extension.P0066.del.dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserKontoPln {
	
	private static int iloscWynikow;
	public static Logger log = Logger.getLogger(DataChooserKontoPln.class);
	
	public  List<Map<String, String>>	getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String data = "";
		
		// When both date keys are present, "data_wystawienia_faktury" is used.
		if(mCriteria.containsKey("data_wystawienia_faktury"))
		{
			data = mCriteria.get("data_wystawienia_faktury");
		}else if(mCriteria.containsKey("data_rozliczenia"))
		{
			data = mCriteria.get("data_rozliczenia");
		}
		
		String rok = "";
		
		// rok gets the first four characters only if the value is exactly ten characters long.
		if(data.length()==10)
		{
			rok = data.substring(0, 4);
		}
			
		
		// A missing query key gives null here, and toUpperCase throws.
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		
		List<Map<String,String>> tempResults = new ArrayList<Map<String,String>>();
		
		for(Map<String, String> oneResult : tempResults)
		{
			
			String kod = oneResult.get("numer");
			String opis = oneResult.get("opis");
			
			// Case is ignored by lower-casing both sides; a row passes if either field matches,
			// and an empty query passes every row.
			if(!kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
			{
				if(!opis.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
					continue;					
			}
			
			results.add(oneResult);
			
		}
		
		iloscWynikow = results.size();
		
		// The end is capped at the result size: 8 results, start 5, limit 10 return items 5..7. A
		// start beyond 8 gives no rows.
		int nEndItem = nStartItem + nLimit;
		
		if(nEndItem >= results.size())
				nEndItem = results.size();
		
		// Math.min keeps the start within the end, and the result is a view over results.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		
	   return iloscWynikow;

	}

}
