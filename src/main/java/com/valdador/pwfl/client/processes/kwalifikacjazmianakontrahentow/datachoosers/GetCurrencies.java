/*
 * Lists currencies from pm_tab_currencies for a form picker. It keeps those whose value contains
 * the text under criteria key "waluta", ignoring case, and returns one page of them. The size
 * method counts all matches by calling the result method with start 0 and the largest int limit.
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

public class GetCurrencies implements DataChooser {

	private static int size;

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Returns the count of currencies matching the given criteria.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		String sTypedValue = mCriteria.get("waluta");
		// Without typed text, the empty string matches every currency.
		if (sTypedValue == null) { sTypedValue = ""; }

		sTypedValue = sTypedValue.toUpperCase();

		String sQuery = "SELECT currency FROM pm_tab_currencies";
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder(sQuery);

		builder.addScalar("currency", StandardBasicTypes.STRING);

		List<Map<String, Object>> databaseResultsList = finder.find(builder);

		for (Map<String, Object> databaseRecordMap : databaseResultsList) {
			String sCurrency = (String) databaseRecordMap.get("currency");
			// Example: typed "eu" is upper-cased to "EU" and keeps "EUR". No sorting is applied,
			// so matches keep query order.
			if (sCurrency.toUpperCase().contains(sTypedValue)) {
				Map<String, String> record = new HashMap<>();
				record.put("waluta", sCurrency);
				results.add(record);
			}
		}

		int size = results.size();
		// Start is capped at the match count, and the end is the smaller of start plus limit and
		// the count. Example: 12 matches, start 10, limit 5 gives subList(10, 12); start 0 with
		// Integer.MAX_VALUE, as the size method passes, gives all 12.
		return results.subList(Math.min(nStartItem, size), nStartItem + nLimit > size ? size : nStartItem + nLimit);
	}
}
