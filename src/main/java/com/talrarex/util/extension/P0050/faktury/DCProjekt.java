/*
 * Lists projects by passing the criteria and custom keys straight to ExecuteQueryDataChooser, both
 * for the count and for each page.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCProjekt implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCProjekt.class);
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Counts with a new query chooser for the given criteria and does not read the static
		// size.
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		List<Map<String, String>> resuList = new ArrayList<Map<String, String>>();
		// Empty sort property and order are passed, so the caller's sort choice has no effect on
		// the page.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Kept statically as the most recently computed figure.
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

}
