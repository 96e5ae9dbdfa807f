package com.talrarex.CUF.util.DataChoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data chooser over a stored query: the custom key NameForQuery names a row of
 * pm_datachooser_queries, whose SQL takes the criteria as named parameters (:name; a criterion that
 * is not sent is empty). It returns one page of the query's rows, ordered by the given column, each
 * value as text; the size is the count of all of them, for the given criteria.
 */
public class ExecuteQueryDataChooser implements DataChooser {

	private static final Pattern PARAMETER = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		String query = storedQuery(mCustomKeys);
		String orderBy = sOrderProperty == null || sOrderProperty.isEmpty() ? ""
				: " order by \"" + sOrderProperty.replace("\"", "\"\"") + "\"" + ("DESC".equalsIgnoreCase(sOrder) ? " desc" : " asc");
		SQLBuilder builder = builder("select * from (" + query + ") q" + orderBy + " limit :dc_limit offset :dc_offset", query, mCriteria);
		builder.setParameter("dc_limit", nLimit);
		builder.setParameter("dc_offset", nStartItem);
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, Object> row : FinderFactory.getSQLFinder().find(builder)) {
			Map<String, String> record = new HashMap<>();
			row.forEach((column, value) -> record.put(column, value == null ? "" : value.toString()));
			result.add(record);
		}
		return result;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// As before, a query that is not stored counts no rows.
		String query;
		try {
			query = storedQuery(mCustomKeys);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		Object count = FinderFactory.getSQLFinder().find(builder("select count(*) as dc_size from (" + query + ") q", query, mCriteria))
				.get(0).get("dc_size");
		return ((Number) count).intValue();
	}

	private static SQLBuilder builder(String sql, String query, Map<String, String> mCriteria) {
		SQLBuilder builder = new SQLBuilder(sql);
		Matcher matcher = PARAMETER.matcher(query);
		while (matcher.find()) {
			String value = mCriteria.get(matcher.group(1));
			builder.setParameter(matcher.group(1), value == null ? "" : value);
		}
		return builder;
	}

	private static String storedQuery(Map<String, String> mCustomKeys) {
		String name = mCustomKeys.get("NameForQuery");
		SQLBuilder builder = new SQLBuilder("select query from pm_datachooser_queries where name = :name");
		builder.setParameter("name", name);
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		if (rows.isEmpty()) {
			throw new IllegalArgumentException("No data chooser query named " + name);
		}
		return rows.get(0).get("query").toString();
	}
}
