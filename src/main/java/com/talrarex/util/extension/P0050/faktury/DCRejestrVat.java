/*
 * Lists VAT registers by handing the criteria and custom keys to ExecuteQueryDataChooser, once to
 * count and once to fetch a page.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCRejestrVat implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCRejestrVat.class);
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Each call counts with a new query chooser and does not use the static size field.
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		// The caller's sort arguments are replaced with empty strings, so ordering is left to the
		// query chooser.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Count from the most recent fetch is kept in size.
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

}
