/*
 * Lists currencies for a data chooser from the virtual table "tab_waluty", mapping "col_waluta" to
 * "waluta" and "col_opis" to "nazwa", and returns the requested page. A missing table gives no
 * rows. getDataChooserResultSize returns the static count set by the latest call on any instance.
 */
package com.valdador.pwfl.util.extension.P0066.del.dc;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserWaluta{

	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserWaluta.class); 

	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		if(VTable.exists("tab_waluty"))
		{
			ArrayList<Record> records = VRecord.getRecords("tab_waluty");
		
			for(Record i : records)
			{
				// Both columns are cast to String; the description goes under "nazwa", not "opis".
				String waluta = (String) i.getValue("col_waluta");
				String opis = (String) i.getValue("col_opis");
				
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("waluta", waluta);
				row.put("nazwa", opis);
				
				results.add(row);
			}
		}
		
	    

		// Counts all rows before paging, for getDataChooserResultSize.
		iloscWynikow = results.size();
		
		// The end is capped at the size: 3 rows, start 0, limit 10 give all 3. A start above 3
		// gives no rows.
		int nEndItem = nStartItem + nLimit;
		
		if(nEndItem >= results.size())
			nEndItem = results.size();
		
		// Math.min keeps the start within the end; the page is a view over results.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return iloscWynikow;
	}

	
}
