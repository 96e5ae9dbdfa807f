/*
 * Lists the employees a responsible person can be chosen from, filtered by the typed name and
 * paged. The department comes from the criteria, or from the cost-type configuration when it is
 * empty. If it is still empty, all Pracownicy users except admin are offered with their unit
 * symbol. Otherwise the users of the given unit symbols are queried, and if none are found the
 * department is tried as a group id instead.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.extension.P0056.P0056Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserOsobaOdpowiedzialna {
	
	private static int iloscWynikow = 0;
	public static Logger log = Logger.getLogger(P0056DataChooserOsobaOdpowiedzialna.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, // informacje
																																							// o
																																							// sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String dzial = mCriteria.get("dzial");
		String id_typu_kosztu = mCriteria.get("id_typu_kosztu");
		// The query is uppercased here and lowercased at each test, so the name filter ignores
		// case.
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		//Odczytanie wartosci dopuszczalnych dzialow dla danego typu kosztu, jesli przekazano pusty dzial
		if( dzial.compareTo("") == 0 )
		{
			if( !VColumn.exists("tab_typy_kosztow", "kol_typ_kosztu") || 
					!VColumn.exists("tab_typy_kosztow", "kol_dzialy") ||
					!VColumn.exists("tab_typy_kosztow", "kol_id_typu_kosztu") )
			{
				//do nothing
			}
			else
			{
				ArrayList<Record> alRec = 
						VRecord.getRecordsWhere("tab_typy_kosztow", "kol_id_typu_kosztu", id_typu_kosztu);
				// Each matching row with a non-empty list overwrites dzial, so the last such row
				// wins and its comma list is kept whole.
				for(int i = 0; i < alRec.size(); i++) {
					try {
						Record rec = alRec.get(i);
						String value = (String)rec.getValue("kol_dzialy");
						if( value != null && value.compareTo("") != 0 ) {
							dzial = value;
						}
					}
					catch(Exception e) {
						log.error("Błąd podczas odczytywania wartości konfiguracyjnych.");
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		
		if( dzial.compareTo("") == 0 ) {
			//W razie braku przekazanego działu, odczytywane są wszystkie dostępne osoby
			String query = "select distinct utab.userid as userid, (utab.firstname || ' ' || utab.lastname) as userRealNameReverse, organizationalunitsymbol as userOU " 
					+ "from usertable as utab JOIN usergrouptable as ugtab ON (utab.ObjectId=ugtab.userid) "
					+ "JOIN grouptable as gtab ON (ugtab.groupid=gtab.ObjectId) "
					+ "JOIN pm_userposition as uptab ON utab.userid=uptab.userid "
					+ "JOIN pm_positions as postab ON uptab.positionid=postab.id "
					+ "JOIN pm_organizationalunits as orgtab ON postab.organizationalunitid = orgtab.id "
					+ "where utab.userid != 'admin' and gtab.groupid = 'Pracownicy' "
					+ "ORDER BY userRealNameReverse ASC";
			List<HashMap<String, String>> wiersze = P0056Tools.executeInternalQuery( query );

			for(HashMap<String, String> wiersz: wiersze) {
				if( wiersz.get("USERREALNAMEREVERSE").toLowerCase().contains( wartoscWpisana.toLowerCase() ) ) {
					results.add(wiersz);
				}
			}			
		}
		else {
			//Odczytywane są pracownicy zadanego działu
			
			//Wybór nikuja jednostki i grupy z nazwy jednostki
			String query = "select distinct utab.userid as userid, (utab.firstname || ' ' || utab.lastname) as userRealNameReverse, organizationalunitsymbol as userOU "
					+ "from usertable as utab JOIN usergrouptable as ugtab ON (utab.ObjectId=ugtab.userid) "
					+ "JOIN grouptable as gtab ON (ugtab.groupid=gtab.ObjectId) "
					+ "JOIN pm_userposition as uptab ON utab.userid=uptab.userid "
					+ "JOIN pm_positions as postab ON uptab.positionid=postab.id "
					+ "JOIN pm_organizationalunits as orgtab ON postab.organizationalunitid = orgtab.id "
					+ "where organizationalunitsymbol IN ('@dzial@') AND utab.userid != 'admin' "
					+ "and gtab.groupid = 'Pracownicy' "
					+ "ORDER BY userRealNameReverse ASC";
			// Quotes are doubled so they stay inside the literal, and then each comma closes one
			// literal and opens the next, so "A,B" becomes IN ('A','B').
			query = query.replace("@dzial@", dzial.replace("'", "''").replace(",", "','"));
			List<HashMap<String, String>> wiersze = P0056Tools.executeInternalQuery( query );
			
			// The fallback runs only when no unit matched. It takes the whole value, commas
			// included, as one group id and reports that value as userOU for every row.
			if(wiersze.size() == 0) {
				//Wybór jednostki i symbolu z grupy
				query = "select distinct utab.userid as userid, (utab.firstname || ' ' || utab.lastname) as userRealNameReverse, '@dzial@' as userOU "
						+ "from usertable as utab JOIN usergrouptable as ugtab ON (utab.ObjectId=ugtab.userid) "
						+ "JOIN grouptable as gtab ON (ugtab.groupid=gtab.ObjectId) "
						+ "JOIN pm_userposition as uptab ON utab.userid=uptab.userid "
						+ "JOIN pm_positions as postab ON uptab.positionid=postab.id "
						+ "JOIN pm_organizationalunits as orgtab ON postab.organizationalunitid = orgtab.id "
						+ "where utab.userid != 'admin' and gtab.groupid = '@dzial@' "
						+ "ORDER BY userRealNameReverse ASC";
				query = query.replace("@dzial@", dzial.replace("'", "''"));
				wiersze = P0056Tools.executeInternalQuery( query );
			}
			
			for(HashMap<String, String> wiersz: wiersze) {
				// The name filter runs after either query, so the fallback is chosen on the
				// unfiltered row count.
				if( wiersz.get("USERREALNAMEREVERSE").toLowerCase().contains( wartoscWpisana.toLowerCase() ) ) {
					results.add(wiersz);
				}
			}	
		}
		
		iloscWynikow = results.size();
		
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}		

		// With 25 results, start 20 and limit 10, the end of 30 clamps to 25 and rows 20 to 24
		// come back as a view backed by results.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// A limit of Integer.MAX_VALUE with start 0 returns every match, so the count repeats both
		// queries.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
