/*
 * Serves as the shared search for the table-backed choosers. It loads every record of the virtual
 * table named in the options and keeps those whose key column contains the query text, ignoring
 * case. Each kept record becomes a map of all its column values. The list is then sorted by the
 * key column and paged through P0013DataGeter. The match count before paging is left in the static
 * size field, which the chooser classes copy.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DCInternalDB {
	/**
	 * One value for the whole JVM; each call overwrites it, so it only reflects the latest search.
	 */
	static public int size = 0;
	
	public static Logger log = Logger.getLogger(DCInternalDB.class);
	
	static public List<Map<String,String>> getDataChooserResult(int nStartItem,
			int nLimit, 
			String sOrderProperty, 
			String sOrder, 
			Map<String, String> mCriteria, 
			Map<String, String> mCustomKeys, 
			Map<String, String> internalOptions){
		
		log.debug("Pobieram dane z weewnetrznej bd z tabeli: " + internalOptions.get("dcTableName") + " i dckey o wartości: " 
				+ mCustomKeys.get(""));
		List<Map<String,String>> results = new ArrayList<Map<String,String>>();
		ArrayList<Record> records = 
			VRecord.getRecords(internalOptions.get("dcTableName"));
		String dcKeyColumn = internalOptions.get("dcKeyColumn");
		String dcValue = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		// A missing query becomes "", which keeps every record. Uppercasing both sides makes the
		// containment test case-insensitive.
		dcValue = dcValue == null ? "" : dcValue.toUpperCase();
		List<String> tablesIds = 
			VColumn.getColumnsIds(internalOptions.get("dcTableName"));
		for(Record record : records){
			// String.valueOf turns a null value into "null". A record with no key value therefore
			// matches queries such as "UL".
			String dcValueTable = String.valueOf(record.getValue(dcKeyColumn)).toUpperCase();
			if(dcValue!=null && dcValue.isEmpty()){
				results.add(addResultRecord(tablesIds,record));
			}else if(dcValueTable.indexOf(dcValue)>-1){
				results.add(addResultRecord(tablesIds,record));
			}
		}
		
		// Taken before paging, so the stored size counts all matches rather than one page.
		int matchCount = results.size();
		size = matchCount;

		//sortowanie i ustawianie odpowiedniego wyniku
		log.debug("Sortuje dane i ustawiam odpowiedni zakres danych");
		results = P0013DataGeter.sortMapping(results,dcKeyColumn);
		results = P0013DataGeter.correctData(results, nStartItem, nLimit, matchCount);	
		
		return results;
	}
	
	/**
	 * The TreeMap orders keys by column id. Null column values are stored as the text "null".
	 */
	static public Map<String,String> addResultRecord(List<String> tablesIds, Record record){
		Map<String,String> row = new TreeMap<String, String>();
		for(String id: tablesIds){
			row.put(id, String.valueOf(record.getValue(id)));
		}
		return row;
	}
}
