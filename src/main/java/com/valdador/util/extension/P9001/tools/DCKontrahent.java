/*
 * Data chooser that delegates the search to ExecuteQueryDataChooser. DataChooserTools then repeats
 * the search with blank query text when that text equals the kontrahent value of every returned
 * row.
 */
package com.valdador.util.extension.P9001.tools;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCKontrahent implements DataChooser{

	/**
	 * This value is static, so it is shared by all instances and calls: the count of the last
	 * getDataChooserResult call. getDataChooserResultSize counts for its own criteria.
	 */
	public static int size = 0;

	public static Logger log = Logger.getLogger(DCKontrahent.class);

	public static String nameDCKEYColumnForQuery = "kontrahent";

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
        // Counts by fetching all rows from position 0, with no separate count query.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();

		// Empty ordering is passed, so sOrderProperty and sOrder do not affect this fetch.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "",
				"", mCriteria, mCustomKeys);

		size = 0;
		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty,
				sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);

		// A recursive call made from checkNoOfResults may already have set size for the cleared
		// criteria; otherwise it is counted here.
		if(size == 0){
			size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		}


		return result;
	}
}
