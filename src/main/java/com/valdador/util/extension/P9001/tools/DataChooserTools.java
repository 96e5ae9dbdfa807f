/*
 * Shows the full list instead of a single hit. When the trimmed search text equals the key column
 * of every returned row, it clears the text and re-runs the chooser.
 */
package com.valdador.util.extension.P9001.tools;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataChooserTools {

	public static Logger log = Logger.getLogger(DataChooserTools.class);

	public static List<Map<String, String>> checkNoOfResults(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys,
			DataChooser dc, String nameDCKEYColumnForQuery,List<Map<String, String>> prevResult) {

		// The query parameter must be present, since it is trimmed directly.
		String sDCKEY = mCriteria
				.get("GetDataChooserContentServlet_parameter_query");
		sDCKEY = sDCKEY.trim();

		log.debug("Sprawdzam czy nie jest to pełna nazwa kolumny DCKEY i czy nie jest ona jedna, jeśli tak zwracam wszytskie wyniki, dla klucza DCKEY "
				+ sDCKEY);
		if(!sDCKEY.isEmpty()){
			if (prevResult != null && prevResult.size() > 0) {
				// Rows with a null key are skipped, and one differing key keeps the filtered
				// result, as with text ABC and rows ABC and ABCD.
				for (Map<String, String> record : prevResult) {
					if (record.get(nameDCKEYColumnForQuery) != null
							&& !record.get(nameDCKEYColumnForQuery).trim().equals(sDCKEY)) {
						return prevResult;
					}
				}
				// This changes the caller's map. The repeated call then sees empty text and
				// returns its own result, which ends the recursion.
				mCriteria.put("GetDataChooserContentServlet_parameter_query", "");
				log.debug("Zwaracam wszystkie wyniki ponownie");
				return dc.getDataChooserResult(nStartItem, nLimit,
						sOrderProperty, sOrder, mCriteria, mCustomKeys);
			}
		}
		return prevResult;
	}
}
