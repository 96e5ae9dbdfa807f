/*
 * Supplies country code and name rows to a form picker, filtered by the text under criteria key
 * "kraj" and paged by a start index and limit. Each call reads all of pm_tab_countries and keeps
 * the rows whose code or name contains the typed text, ignoring case. It then returns a slice of
 * the matches, and the size method runs the same search unpaged and counts it. No sorting is
 * applied, so rows keep the order the query returns.
 */
package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.type.StandardBasicTypes;

public class GetCountryCodes implements DataChooser {

	private static int size;

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Runs the same search without paging and returns the full match count.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		String sTypedValue = mCriteria.get("kraj");
		// A missing key becomes "", which every string contains, so all countries are returned.
		if (sTypedValue == null) { sTypedValue = ""; }

		sTypedValue = sTypedValue.toUpperCase();

		String sQuery = "SELECT country_code, country_name FROM pm_tab_countries";
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder(sQuery);

		builder.addScalar("country_code", StandardBasicTypes.STRING);
		builder.addScalar("country_name", StandardBasicTypes.STRING);

		List<Map<String, Object>> databaseResultsList = finder.find(builder);

		for (Map<String, Object> databaseRecordMap : databaseResultsList) {
			String sCode = (String) databaseRecordMap.get("country_code");
			String sName = (String) databaseRecordMap.get("country_name");

			// Matching is by substring on upper-cased values. Example: typed "pol" becomes "POL"
			// and keeps any row whose code or name, upper-cased, contains it.
			if (sCode.toUpperCase().contains(sTypedValue) || sName.toUpperCase().contains(sTypedValue)) {
				Map<String, String> record = new HashMap<>();
				record.put("kraj", sCode);
				record.put("nazwa_kraju", sName);
				results.add(record);
			}
		}

		size = results.size();
		// A start past the match count gives no rows. Example: 7 matches, start 5, limit 5 gives
		// subList(5, 7).
		return results.subList(Math.min(nStartItem, results.size()), nStartItem + nLimit > results.size() ? results.size() : nStartItem + nLimit);
	}
}
