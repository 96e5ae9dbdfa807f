/*
 * Serves the account list for a data chooser. getDataChooserResult reads every record of the
 * virtual table, returns one page of it and stores the full count in a static field.
 * getDataChooserResultSize returns that stored count.
 */
package com.talrarex.util.extension.P0056.del;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Returns the records of tab_konta_finansowe_del as konto/opis pairs, the page that start and
 * limit select. Sort and filter arguments are not applied.
 */
public class P0056DataChooserKontoFin implements DataChooser{
	
	/**
	 * Static, so all instances share it, and it holds the count from the latest
	 * getDataChooserResult call; before any call the size is 0.
	 */
	private static int iloscWynikow=0;
	
	@Override
	public List<Map<String,String>> getDataChooserResult(int start, int limit, String sortField, String sortDir, Map<String, String> filters, Map<String, String> params) {
		List<Map<String,String>> alKontoFin = new ArrayList<Map<String,String>>();
		// When the table does not exist, the page is empty and the stored count becomes 0.
		if(VTable.exists("tab_konta_finansowe_del")){
			ArrayList<Record> records = VRecord.getRecords("tab_konta_finansowe_del");
			for(Record record: records){
				Map<String,Object> mRecord = record.values;
				Map<String,String> mPomocnicza = new HashMap<String, String>();
				mPomocnicza.put("konto", mRecord.get("konto").toString());
				mPomocnicza.put("opis", mRecord.get("opis").toString());
				alKontoFin.add(mPomocnicza);
			}
		}
		iloscWynikow = alKontoFin.size();
		int iOd = Math.max(0, Math.min(start, iloscWynikow));
		// start is clamped into [0, size], and a limit of zero or less, or one reaching past the
		// end, returns everything from start; with 10 records, start 8 and limit 5 give indices
		// 8..10, while start 2 and limit 3 give 2..5.
		int iDo = (limit > 0 && limit < iloscWynikow - iOd) ? iOd + limit : iloscWynikow;
		return new ArrayList<Map<String,String>>(alKontoFin.subList(iOd, iDo));
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> filters,Map<String, String> params) {
		return iloscWynikow;
	}
}
