/*
 * Searches p0066_waluty for currencies whose code contains the text typed in the chooser, and
 * returns currency, nazwa_skrocona and opis as string rows. The typed text arrives in the criteria
 * under GetDataChooserContentServlet_parameter_query. getDataChooserResultSize returns the static
 * size field.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetWaluta {
	public static Logger log = Logger.getLogger(GetWaluta.class);
	private static int size;

	public GetWaluta() {

	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace("********************* GetWaluta.getDataChooserResult********************");
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();

		String criteria = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		// When nothing is typed the filter is empty, so the pattern becomes %% and matches every
		// non-null currency.
		if (criteria == null) {
			criteria = "";
		}

		// Both sides are lowercased, so typing usd matches a code stored as USD.
		builder.setQuery("select currency, nazwa_skrocona, opis from p0066_waluty WHERE LOWER(currency) like LOWER(:criteria)");
		// Wrapping the text in % on both sides lets it match anywhere in the code, so eu becomes
		// %eu%. Any % or _ in the typed text keeps its LIKE meaning.
		builder.setParameter("criteria", "%" + criteria + "%");
		builder.addScalar("currency", StandardBasicTypes.STRING);
		builder.addScalar("nazwa_skrocona", StandardBasicTypes.STRING);
		builder.addScalar("opis", StandardBasicTypes.STRING);
		return finder.find(builder);
	}
}
