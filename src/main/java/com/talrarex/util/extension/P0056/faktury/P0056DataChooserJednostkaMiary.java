/*
 * Offers every non-empty unit of measure from the tab_jednostki_miary configuration table, each
 * under the key jednostka, paged by start and limit. The criteria and typed text are not read, so
 * the size method counts all units.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserJednostkaMiary
{
	private static int iloscWynikow = 0;
	public static Logger log = Logger.getLogger(P0056DataChooserJednostkaMiary.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, // informacje o sortowaniu
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// A missing column yields an empty list rather than an error.
		if( !VColumn.exists("tab_jednostki_miary", "kol_jednostka_miary") )
		{
			//do nothing
		}
		else {
			ArrayList<Record> alRec = VRecord.getRecords("tab_jednostki_miary");
			for(int i = 0; i < alRec.size(); i++) {
				// A record whose value fails to read or cast is logged and skipped, and the loop
				// goes on with the next one.
				try {
					Record rec = alRec.get(i);
					String value = (String)rec.getValue("kol_jednostka_miary");
					if( value != null && value.compareTo("") != 0 ) {
						Map<String, String> oneResult = new HashMap<String, String>();
						oneResult.put("jednostka", value);
						results.add(oneResult);
					}
				}
				catch(Exception e) {
					log.error("Błąd podczas odczytywania wartości konfiguracyjnych.");
					log.error(e.getMessage(), e);
				}
			}
		}
		
		iloscWynikow = results.size();
		
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}		

		// A start past the list size is pulled down to it, so paging beyond the end returns an
		// empty list instead of throwing.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
