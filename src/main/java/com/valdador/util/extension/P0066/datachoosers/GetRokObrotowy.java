/*
 * Builds three rows in memory, each with a rok_obrotowy string: the current year from the default
 * Calendar, then the next year, then the previous one. No database is read, and the paging,
 * ordering and criteria arguments are ignored. getDataChooserResultSize returns the static size
 * field.
 */
package com.valdador.util.extension.P0066.datachoosers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetRokObrotowy {
	public static Logger log = Logger.getLogger(GetRokObrotowy.class);
	private static int size;
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("********************* GetRokObrotowy.getDataChooserResult********************");		
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		
		// Each row needs its own map, because one shared map would leave all three list entries
		// showing the last year written.
		Map<String, Object> oneRow = new HashMap<String, Object>();
		Map<String, Object> oneRow1 = new HashMap<String, Object>();
		Map<String, Object> oneRow2 = new HashMap<String, Object>();
		// One Calendar instance supplies all three values, so they come from the same moment. For
		// a current year Y the list is Y, Y+1, Y-1, in that order.
		Calendar c = Calendar.getInstance();
		
		String currentYear = String.valueOf(c.get(Calendar.YEAR));
		oneRow.put("rok_obrotowy", currentYear);
		results.add(oneRow);
		
		String nextYear = String.valueOf(c.get(Calendar.YEAR)+1);
		oneRow1.put("rok_obrotowy", nextYear);
		results.add(oneRow1);
		
		String lastYear = String.valueOf(c.get(Calendar.YEAR)-1);
		oneRow2.put("rok_obrotowy", lastYear);
		results.add(oneRow2);
	
		return results;
	}
}
