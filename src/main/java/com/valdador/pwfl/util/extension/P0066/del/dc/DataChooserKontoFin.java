/*
 * Lists financial accounts for a data chooser from the virtual table "tab_konta_finansowe_del",
 * one row per record with its "konto" and "opis" as text, and returns the requested page as a new
 * list. A missing table gives no rows. getDataChooserResultSize returns the static total left by
 * the last load on any instance.
 */
package com.valdador.pwfl.util.extension.P0066.del.dc;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataChooserKontoFin implements DataChooser{

	
	private static int iloscWynikow;
	
	public  List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys){
		
		List<Map<String, String>> alKontoFin = new ArrayList<Map<String, String>>();
		
		if(VTable.exists("tab_konta_finansowe_del")){
			
			ArrayList<Record> records = VRecord.getRecords("tab_konta_finansowe_del");
			
			for(Record record : records){
				
				Map<String,Object> mRecord = record.values;
				
				Map<String,String> mPomocnicza = new HashMap<String, String>();
				
				// toString throws if a record lacks "konto" or "opis".
				mPomocnicza.put("konto", mRecord.get("konto").toString());
				mPomocnicza.put("opis", mRecord.get("opis").toString());
				
				alKontoFin.add(mPomocnicza);
				
			}
			
		}
		
		// nStartItem and nLimit select the page; order and criteria are not applied. The
		// static count holds the full total and still feeds getDataChooserResultSize.
		iloscWynikow = alKontoFin.size();
		
		// Example: with 25 rows, start 20 and limit 10, iOd is 20; 10 is not below 5, so iDo is
		// 25. A negative start becomes 0, and a limit of 0 or less returns everything from iOd.
		int iOd = Math.max(0, Math.min(nStartItem, iloscWynikow));
		int iDo = (nLimit > 0 && nLimit < iloscWynikow - iOd) ? iOd + nLimit : iloscWynikow;
		
		// Copying the sublist gives the caller a list separate from alKontoFin.
		return new ArrayList<Map<String, String>>(alKontoFin.subList(iOd, iDo));
	}
	
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys){
		return iloscWynikow;
	};

}
