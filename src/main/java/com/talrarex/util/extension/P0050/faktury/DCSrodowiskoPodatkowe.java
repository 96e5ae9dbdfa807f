/*
 * Lists tax environments by passing the criteria and custom keys to ExecuteQueryDataChooser for
 * both the total and each page.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCSrodowiskoPodatkowe implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCSrodowiskoPodatkowe.class);
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Counts on each call through a new query chooser and does not use the static size.
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		// The caller's sort arguments are swapped for empty strings, so they do not reach the
		// query.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Static count from the most recent fetch.
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

}
