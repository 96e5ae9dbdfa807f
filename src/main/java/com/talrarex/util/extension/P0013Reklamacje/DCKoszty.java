package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.util.Log;

/**
 * Options from internal table "koszty", filtered and sorted on column "Cost_ENG".
 */
public class DCKoszty implements DataChooser{

	/**
	 * Shared by all instances. Holds the match count of the last result call; the size call
	 * counts the matches of its own criteria.
	 */
	static public int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		Map<String,String> options = new TreeMap<String, String>();
		options.put("dcKeyColumn", "Cost_ENG");
		options.put("dcTableName", "koszty");
		List<Map<String,String>> records = 
			DCInternalDB.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder,
												mCriteria, mCustomKeys, options);
		size = DCInternalDB.size;
		return records;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		Log.debug("Get");
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}


}
