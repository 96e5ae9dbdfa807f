/*
 * Supplies a data chooser with department symbols that contain the typed text, paged by start and
 * limit. The allowed entries come from the cost-type configuration rows for the given cost type
 * id. When none are found, every organizational unit symbol is offered instead. Entries ending in
 * an asterisk expand to all unit symbols with that prefix, while plain entries are offered as
 * written. The size method reruns the same lookup without paging.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserDzial
{
	private static int iloscWynikow = 0;
	public static Logger log = Logger.getLogger(P0056DataChooserDzial.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, // informacje o sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		String id_typu_kosztu = mCriteria.get("id_typu_kosztu");
		// The typed query must be present in the criteria. It is lowercased once, and each
		// candidate is lowercased before the contains test, so matching ignores case and an empty
		// query matches everything.
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase();
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		//Odczytanie wartosci dopuszczalnych dzialow dla danego typu kosztu
		ArrayList<String> dopuszczalneDzialy = new ArrayList<String>();
		// If any of the three configuration columns is missing, the allowed list stays empty and
		// the code falls back to all units.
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
			for(int i = 0; i < alRec.size(); i++) {
				try {
					Record rec = alRec.get(i);
					String value = (String)rec.getValue("kol_dzialy");
					if( value != null && value.compareTo("") != 0 ) {
						// The value is split on commas with no trimming, so "A, B" yields "A" and
						// " B". Entries from several matching rows are all appended.
						String dzialyTab[] = value.split(",");
						for(String jedenDzial : dzialyTab) {
							dopuszczalneDzialy.add(jedenDzial);
						}
					}
				}
				catch(Exception e) {
					log.error("Błąd podczas odczytywania wartości konfiguracyjnych.");
					log.error(e.getMessage(), e);
				}
			}
		}
		
		//Odczytanie wszystkich jednostek organizacyjnych z Plusa
		OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
		List<OrganizationalUnit> alJednostki = ouf.getAll();
		
		//Tworzenie listy
		if(dopuszczalneDzialy.size() == 0) {
			//Dynamiczne tworzenie listy dostępnych działów
			for(OrganizationalUnit jednostka : alJednostki) {
				String symbol = jednostka.getSymbol();
				if( symbol.toLowerCase().contains(wartoscWpisana) ) {
					Map<String, String> oneResult = new HashMap<String, String>();
					oneResult.put("dzial", symbol);
					results.add(oneResult);
				}
			}
		}
		else {
			//Sprawdzanie czy nie trzeba dodać w iteracji jakichś działów
			for(String dopuszczalnyDzial : dopuszczalneDzialy) {
				// For "FIN*" the prefix is "FIN", compared case-sensitively against the start of
				// each symbol, and a lone "*" leaves an empty prefix that admits every unit.
				// Overlapping entries can add the same symbol more than once.
				if( dopuszczalnyDzial.endsWith("*") ) {
					//Dodawanie do listy wszystkich działów, które zaczynają się od zadanej nazwy i spełnia kryterium szukania
					for(OrganizationalUnit jednostka : alJednostki) {
						String symbol = jednostka.getSymbol();
						if( symbol.startsWith(dopuszczalnyDzial.substring(0, dopuszczalnyDzial.length() - 1)) &&
							symbol.toLowerCase().contains(wartoscWpisana) ) {
							Map<String, String> oneResult = new HashMap<String, String>();
							oneResult.put("dzial", symbol);
							results.add(oneResult);
						}
					}
				}
				else {
					//Dodawane jest tylko kiedy spełnia kryterium szukania
					if( dopuszczalnyDzial.toLowerCase().contains(wartoscWpisana) ) {
						Map<String, String> oneResult = new HashMap<String, String>();					
						oneResult.put("dzial", dopuszczalnyDzial);
						results.add(oneResult);
					}
				}
			}
		}
		
		iloscWynikow = results.size();
		
		// With 25 results, start 20 and limit 10, the end of 30 is clamped to 25 and items 20 to
		// 24 are returned. A start past the end is pulled down to it, giving an empty list.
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
