/*
 * Lists subaccounts by delegating to ExecuteQueryDataChooser with the caller's criteria and custom
 * keys, for both the count and the page.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCSubkonto implements DataChooser 
{
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCSubkonto.class);
	public DCSubkonto() 
	{
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		// Builds a new chooser on each call and counts for the criteria given now.
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		List<Map<String, String>> resuList = new ArrayList<Map<String, String>>();
		// Sorting is not passed on, because property and order go to the query chooser as empty
		// strings.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		// Stored statically as the latest total; the size method queries its own total per request.
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		return result;
	}

}
