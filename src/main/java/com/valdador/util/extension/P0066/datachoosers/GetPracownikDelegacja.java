/*
 * Wraps ExecuteQueryDataChooser and passes it the caller's paging and criteria unchanged. Its rows
 * then go through DataChooserTools.checkNoOfResults with this chooser and the pracownik_delegacja
 * column. The public static size is zeroed before that check and, if it is still zero afterwards,
 * filled from the delegate.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P9001.tools.DataChooserTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Delegates to ExecuteQueryDataChooser; its size counts the rows that it gives for the same
 * criteria, after checkNoOfResults.
 */
public class GetPracownikDelegacja implements DataChooser {

	public static int size;
	public static Logger log = Logger.getLogger(GetPracownikDelegacja.class);

	public static String nameDCKEYColumnForQuery = "pracownik_delegacja";

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// This counts a full run from item 0 with no limit, so every call repeats the delegate
		// query.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		// Ordering is sent as empty strings, so sOrderProperty and sOrder never reach the
		// delegate.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		size = 0;

		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);

		// A zero here means that nothing stored a count during checkNoOfResults, so the delegate
		// is asked for its own count.
		if (size == 0) {
			size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		}

		return result;
	}

}
