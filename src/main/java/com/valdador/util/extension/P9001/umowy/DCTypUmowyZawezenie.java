/*
 * Supplies narrowed contract-type rows for a form chooser: the query runs through
 * ExecuteQueryDataChooser without ordering, then DataChooserTools.checkNoOfResults receives the
 * rows along with the key column typ_umowy_zawezenie.
 */
package com.valdador.util.extension.P9001.umowy;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P9001.tools.DataChooserTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Chooser for the narrowed contract type, keyed by "typ_umowy_zawezenie". The reported count is
 * that of the rows given for the same criteria.
 */
public class DCTypUmowyZawezenie implements DataChooser {

	/**
	 * Static count shared by all instances; getDataChooserResult resets it to zero and, when the
	 * helper leaves it at zero, fills it from the query's count.
	 */
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCTypUmowyZawezenie.class);
	public static String nameDCKEYColumnForQuery = "typ_umowy_zawezenie";

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// The count is the size of a full fetch from item 0 with Integer.MAX_VALUE as the limit,
		// so it matches what the rows method returns for these criteria.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> result = new ArrayList<>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();

		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		size = 0;
		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria,
				mCustomKeys, this, nameDCKEYColumnForQuery, result);
		if (size == 0) {
			size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		}

		return result;
	}
}
