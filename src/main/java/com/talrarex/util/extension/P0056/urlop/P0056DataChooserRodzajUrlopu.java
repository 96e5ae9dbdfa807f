/*
 * Serves a fixed list of eight leave types, each with a name and a numeric code, to a paged data
 * chooser. getDataChooserResult builds the list, records its size and returns the requested slice;
 * getDataChooserResultSize reports the recorded size.
 */
package com.talrarex.util.extension.P0056.urlop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserRodzajUrlopu {
	
	/**
	 * Because the field is static, every instance shares this count, which reflects the most
	 * recent getDataChooserResult call and is zero before any call.
	 */
	private static int iloscWynikow;
	
	public static Logger log = Logger.getLogger(P0056DataChooserRodzajUrlopu.class);
	
	/**
	 * The sort and criteria arguments are not used; every call builds the same eight entries in
	 * the same order.
	 */
	public List<Map<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String,String> mCriteria, Map<String,String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		Map<String,String> oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Urlop wyp/godz");
		oneResult.put("kod_rodzaju_urlopu", "11");
		results.add(oneResult);
		// A new map is made for each entry, since reusing one map would leave every list element
		// holding the last entry's values.
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Urlop na żądanie");
		oneResult.put("kod_rodzaju_urlopu", "22");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Dzień dla Dziecka");
		oneResult.put("kod_rodzaju_urlopu", "13");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Urlop okolicznościowy płatny");
		oneResult.put("kod_rodzaju_urlopu", "12");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Nieobecność usprawiedliwiona niepłatna");
		oneResult.put("kod_rodzaju_urlopu", "21");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Urlop bezpłatny");
		oneResult.put("kod_rodzaju_urlopu", "2");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Urlop szkoleniowy");
		oneResult.put("kod_rodzaju_urlopu", "39");
		results.add(oneResult);
		oneResult = new HashMap<String,String>();
		oneResult.put("rodzaj_urlopu", "Dzień na poszukiwanie pracy");
		oneResult.put("kod_rodzaju_urlopu", "42");
		results.add(oneResult);
		this.iloscWynikow = results.size();
		// For example, start 5 with limit 10 gives an end of 15, which is clamped to 8, so entries
		// 5 to 7 are returned.
		int nEndItem = nStartItem + nLimit;
		// The end index is clamped to the list size; a start past the eight
		// entries gives none.
		if(nEndItem >= results.size())
			nEndItem = results.size();
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Returns the stored count instead of building the list, so it gives 8 only after some
		// getDataChooserResult call has run.
		return this.iloscWynikow;
	}
	
}
