/*
 * Returns every kod_vat and stawka_vat pair from p0066_stawki_vat as two-key string rows. They
 * come in whatever order the database gives, since the query has no order by. The paging, ordering
 * and criteria arguments do not enter the query, and getDataChooserResultSize returns the static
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

public class GetStawkaVat {
	public static Logger log = Logger.getLogger(GetStawkaVat.class);
	private static int size;
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {


		log.trace("********************* GetStawkaVat.getDataChooserResult********************");
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
	
		builder.setQuery("select kod_vat, stawka_vat from p0066_stawki_vat");
		builder.addScalar("kod_vat", StandardBasicTypes.STRING);
		// stawka_vat is also read as a string, so callers get text and not a number.
		builder.addScalar("stawka_vat", StandardBasicTypes.STRING);
		return finder.find(builder);
	}
}
