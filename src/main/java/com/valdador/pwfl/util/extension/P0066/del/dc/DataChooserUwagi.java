/*
 * Lists remarks for a data chooser from the virtual table "tab_uwagi": each record's "col_uwagi"
 * value becomes a row keyed "uwagi", and the requested page is returned. A missing table gives no
 * rows. getDataChooserResultSize returns the static count left by the last call on any instance.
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

public class DataChooserUwagi{

	private static int iloscWynikow;
	private static Logger log = Logger.getLogger(DataChooserUwagi.class); 

	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		if(VTable.exists("tab_uwagi"))
		{
			ArrayList<Record> records = VRecord.getRecords("tab_uwagi");
		
			for(Record i : records)
			{
				// The cast requires a String or null; a null is stored in the row as it is.
				String uwagi = (String) i.getValue("col_uwagi");
				
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("uwagi", uwagi);
				
				results.add(row);
			}
		}
		
	    

		// Counts all rows before paging, for getDataChooserResultSize.
		iloscWynikow = results.size();
		
		// The end is capped at the size, and a start beyond it gives no rows.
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
