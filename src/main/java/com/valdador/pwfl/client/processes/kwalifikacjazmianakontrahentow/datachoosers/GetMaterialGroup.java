/*
 * Lists material groups from pm_tab_material_groups for a form picker. It keeps those that contain
 * the text under criteria key "grupa_materialowa", ignoring case, and returns one page. The size
 * method reuses the result method unpaged and counts its rows.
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

public class GetMaterialGroup implements DataChooser {

	private static int size;

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Returns the count of groups matching the given criteria.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		String sTypedValue = mCriteria.get("grupa_materialowa");
		// With no typed text, the empty string matches every group.
		if (sTypedValue == null) { sTypedValue = ""; }

		sTypedValue = sTypedValue.toUpperCase();

		String sQuery = "SELECT col_material_group FROM pm_tab_material_groups";
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder(sQuery);

		builder.addScalar("col_material_group", StandardBasicTypes.STRING);

		List<Map<String, Object>> databaseResultsList = finder.find(builder);

		for (Map<String, Object> databaseRecordMap : databaseResultsList) {
			String sGroup = (String) databaseRecordMap.get("col_material_group");
			// Example: typed "met" becomes "MET" and keeps any group whose upper-cased value
			// contains it. Matches keep query order.
			if (sGroup.toUpperCase().contains(sTypedValue)) {
				Map<String, String> record = new HashMap<>();
				record.put("grupa_materialowa", sGroup);
				results.add(record);
			}
		}

		int size = results.size();
		// Example: 4 matches, start 2, limit 10 gives subList(2, 4); a start of 6 gives subList(4,
		// 4), an empty page.
		return results.subList(Math.min(nStartItem, size), nStartItem + nLimit > size ? size : nStartItem + nLimit);
	}
}
