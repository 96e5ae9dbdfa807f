/*
 * Lists the logins stored for one "spolka" value in the virtual table
 * "tab_akceptacja_dzialu_handlowego", each with its display name, and returns one page of them.
 * Rows are matched on "kol_spolka"; logins whose name lookup returns the login itself are left
 * out, and duplicate login and name pairs are dropped. getDataChooserResultSize counts by building
 * the full list.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031DataChooserDzialHandlowy 
{
	// czysty log4j
	public static Logger log = Logger.getLogger(P0031DataChooserDzialHandlowy.class);
	
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		// to co uzytkownik wpisuje
		String wartoscWpisana = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		
		String spolka = mCriteria.get("spolka");
		
		// Both columns must exist in the virtual table; otherwise the result is an empty page.
		if(VColumn.exists("tab_akceptacja_dzialu_handlowego","kol_spolka") && VColumn.exists("tab_akceptacja_dzialu_handlowego","kol_login"))
		{
			ArrayList<Record> alRec = VRecord.getRecordsWhere("tab_akceptacja_dzialu_handlowego","kol_spolka",spolka);
			for(int i=0;i<alRec.size();i++)
			{
				Record rec = alRec.get(i);
				String login = (String)rec.getValue("kol_login");
				
				String dane = Tools.GetRealUserName(login);
	            
				// A row is kept only when GetRealUserName returns a string different from the
				// login.
				if(login.compareTo(dane) != 0)
				{
					Map<String, String> oneResult = new HashMap<String, String>();
		            oneResult.put("login", login);
		            oneResult.put("dane", dane);
		            //dodaj osobę tylko wtedy, gdy nie występuje
		            if(!results.contains(oneResult))
		            	results.add(oneResult);
				}
				
			}
		}

		
		// The end is capped at the list size. Example: 7 rows, start 5, limit 5 gives end 7 and
		// returns rows 5 and 6. A start beyond the size gives no rows.
		int nEndItem = nStartItem + nLimit;

		if (nEndItem >= results.size())
			nEndItem = results.size();

		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Start 0 with limit Integer.MAX_VALUE returns the whole list, and with start 0 the end
		// value stays within int range.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
