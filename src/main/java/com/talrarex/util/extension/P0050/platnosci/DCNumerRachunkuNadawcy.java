/*
 * Data chooser that hands both the row count and the row query to ExecuteQueryDataChooser with the
 * caller's criteria and mappings. Each row fetch also records the total count in the static size
 * field.
 */
package com.talrarex.util.extension.P0050.platnosci;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCNumerRachunkuNadawcy implements DataChooser {

	
	/**
	 * Static, so it holds the size from the last getDataChooserResult call of any
	 * instance, and it is 0 before the first call.
	 */
	public static int size;
	
	public static Logger log = Logger.getLogger(DCNumerRachunkuNadawcy.class);
	
	@Override
	public int getDataChooserResultSize(Map<String, String> criteria,
			Map<String, String> customMappings) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(criteria, customMappings);
	}

	/**
	 * The requested sort property and order are not passed on; the delegate always gets empty
	 * strings for both.
	 */
	@Override
	public List<Map<String, String>> getDataChooserResult(int startItem,
			int limit, String property, String order,
			Map<String, String> criteria, Map<String, String> customMappings) {
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();
			ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
			List<Map<String, String>> results = new ArrayList<Map<String,String>>();
			result = qdc.getDataChooserResult(startItem, limit, "", "", criteria, customMappings);
			// The count is taken by a separate delegate call after the page is fetched, so each
			// fetch makes two calls to the delegate.
			size = qdc.getDataChooserResultSize(criteria, customMappings);
		return result;
	}
}
