/*
 * Serves a paged, searchable list for a data chooser: candidate rows are kept when their "numer"
 * or "opis" contains the typed query, ignoring case. The match count goes into a static field, and
 * getDataChooserResultSize returns it. That size therefore reflects the latest search by any
 * instance and only means something after getDataChooserResult has run.
 */
package com.valdador.pwfl.util.extension.P0066.del.dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserCPK {
	
	private static int iloscWynikow;
	public static Logger log = Logger.getLogger(DataChooserCPK.class);
	
	public  List<Map<String, String>>	getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String data = "";
		
		// "data_wystawienia_faktury" wins when both keys are present.
		if(mCriteria.containsKey("data_wystawienia_faktury"))
		{
			data = mCriteria.get("data_wystawienia_faktury");
		}else if(mCriteria.containsKey("data_rozliczenia"))
		{
			data = mCriteria.get("data_rozliczenia");
		}
		
		String rok = "";
		
		// Only a value exactly ten characters long yields its first four characters; any other
		// value leaves rok empty.
		if(data.length()==10)
		{
			rok = data.substring(0, 4);
		}
		
		// The query key must be present, or toUpperCase throws on null.
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		
		List<Map<String,String>> tempResults = new ArrayList<Map<String,String>>();
		
		for(Map<String, String> oneResult : tempResults)
		{
			
			String kod = oneResult.get("numer");
			String opis = oneResult.get("opis");
			
			// A row stays if either field contains the query. An empty query matches every row,
			// and a null "numer" or "opis" throws.
			if(!kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
			{
				if(!opis.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
					continue;					
			}
			
			results.add(oneResult);
			
		}
		
		iloscWynikow = results.size();
		
		// With 25 results, start 20 and limit 10, the end is clamped to 25. A start past the size
		// gives no rows.
		int nEndItem = nStartItem + nLimit;
		
		if(nEndItem >= results.size())
				nEndItem = results.size();
		
		// Math.min keeps the start no larger than the end; the returned list is a view over
		// results.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		
	   return iloscWynikow;

	}

}
