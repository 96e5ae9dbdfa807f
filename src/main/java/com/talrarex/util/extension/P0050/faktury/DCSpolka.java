/*
 * Lists companies by delegating both the count and the page fetch to ExecuteQueryDataChooser with
 * the caller's criteria and custom keys.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCSpolka implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCSpolka.class);
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// A new chooser is built for each count, so the total reflects the criteria passed in this
		// call.
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		List<Map<String, String>> resuList = new ArrayList<Map<String, String>>();
		// Sort property and order are sent as empty strings, so the caller's requested ordering is
		// dropped.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Cached statically; getDataChooserResultSize runs the query for the passed criteria itself.
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

}
