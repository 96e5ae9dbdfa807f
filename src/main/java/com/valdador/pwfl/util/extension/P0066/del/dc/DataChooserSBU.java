/*
 * Serves a paged, searchable list for a data chooser: candidate rows pass when "numer" or "opis"
 * contains the typed query, ignoring case. The pass count is kept in a static field that
 * getDataChooserResultSize returns. It is shared by every instance and is set only by
 * getDataChooserResult.
 */
package com.valdador.pwfl.util.extension.P0066.del.dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserSBU {
	
	private static int iloscWynikow;
	public static Logger log = Logger.getLogger(DataChooserSBU.class);
	
	public  List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, 
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String data = "";
		
		// "data_wystawienia_faktury" takes precedence over "data_rozliczenia".
		if(mCriteria.containsKey("data_wystawienia_faktury"))
		{
			data = mCriteria.get("data_wystawienia_faktury");
		}else if(mCriteria.containsKey("data_rozliczenia"))
		{
			data = mCriteria.get("data_rozliczenia");
		}
		
		String rok = "";
		
		// A value of any length other than ten leaves rok empty.
		if(data.length()==10)
		{
			rok = data.substring(0, 4);
		}
			
		
		// The query key has to exist, since toUpperCase on a missing value throws.
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		
		List<Map<String,String>> tempResults = new ArrayList<Map<String,String>>();
		
		for(Map<String, String> oneResult : tempResults)
		{
			
			String kod = oneResult.get("numer");
			String opis = oneResult.get("opis");
			
			// Either field containing the query keeps the row. A null field throws, and an empty
			// query keeps all rows.
			if(!kod.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
			{
				if(!opis.toLowerCase().contains(wpisanaWartosc.toLowerCase()))
					continue;					
			}
			
			results.add(oneResult);
			
		}
		
		iloscWynikow = results.size();
		
		// The end is clamped to the size. nStartItem larger than the size gives no rows.
		int nEndItem = nStartItem + nLimit;
		
		if(nEndItem >= results.size())
				nEndItem = results.size();
		
		// Math.min stops the start from passing the end; the returned list is a view over results.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		
	   return iloscWynikow;

	}

}
