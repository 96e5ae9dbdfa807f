/*
 * Builds payment terms in memory as the numbers 0 to 99, one record per number under the key
 * warunek_platnosci, and pages them by start and limit.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCWarunekPlatnosci implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCWarunekPlatnosci.class);
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Returns 0 until getDataChooserResult has run once, and 100 after that.
		return size;
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// Pages are limited to the fixed total of 100. Example: start 0 with limit 50 yields values 0
		// to 49, and limit 10 yields 0 to 9.
		nLimit = Math.min(nLimit, Math.max(0, 100 - nStartItem));
		for (int i = nStartItem; i < nStartItem + nLimit; i++) {
			Map<String, String> record = new HashMap<String, String>();
			record.put("warunek_platnosci", Integer.toString(i));
			result.add(record);
		}
		size = 100;
		return result;
	}

}
