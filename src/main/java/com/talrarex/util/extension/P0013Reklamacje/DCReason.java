/*
 * Serves data-chooser rows from the reason table, keyed on the Deion_POL column, through
 * DCInternalDB. The count that DCInternalDB reports after each fetch is kept in the static size
 * field.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.util.Log;

public class DCReason implements DataChooser {

	/**
	 * Shared by all instances; each call to getDataChooserResult replaces it.
	 */
	public static int size = 0;
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		Map<String,String> options = new TreeMap<String,String>();
		options.put("dcKeyColumn", "Deion_POL");
		options.put("dcTableName", "reason");
		
		List<Map<String, String>> records = DCInternalDB.getDataChooserResult( nStartItem, nLimit,  sOrderProperty, sOrder, 
				mCriteria, mCustomKeys, options);
		// The total row count is copied from DCInternalDB after each fetch.
		// getDataChooserResultSize counts the matches of its own criteria.
		size = DCInternalDB.size;
		
		return records;
	}
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		Log.debug("Get");
		// Gets the count by loading every matching row from offset 0 with no ordering and
		// measuring the list. As a side effect it also updates size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
