/*
 * Lists users of the Pracownicy group, other than admin, whose full name contains the typed text,
 * paged by start and limit. The database query returns them sorted by first name then last name,
 * and that order is kept.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.P0056Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserKonsultant
{
	private static int iloscWynikow = 0;
	public static Logger log = Logger.getLogger(P0056DataChooserKonsultant.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, // informacje o sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// The display name joins firstname, a space and lastname. The distinct keyword keeps one
		// row per user id and name pair.
		String query = "select distinct utab.userid as userid, (utab.firstname || ' ' || utab.lastname) as userRealNameReverse " 
				+ "from usertable as utab JOIN usergrouptable as ugtab ON (utab.ObjectId=ugtab.userid) "
				+ "JOIN grouptable as gtab ON (ugtab.groupid=gtab.ObjectId) "
				+ "where utab.userid != 'admin' and gtab.groupid = 'Pracownicy' "
				+ "ORDER BY userRealNameReverse ASC";
		List<HashMap<String, String>> wiersze = P0056Tools.executeInternalQuery( query );
		
		for(HashMap<String, String> wiersz: wiersze) {
			// The row is read under the upper-case alias USERREALNAMEREVERSE. The query was
			// uppercased on entry and is lowercased again here, so the test ignores case.
			if( wiersz.get("USERREALNAMEREVERSE").toLowerCase().contains( wartoscWpisana.toLowerCase() ) ) {
				results.add(wiersz);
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
		// A start of 0 with Integer.MAX_VALUE as the limit does not overflow, so the count covers
		// every match.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
