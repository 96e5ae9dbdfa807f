/*
 * Lists each distinct rodzaj_dokumentu value from p0066_rodzaj_typ_dokumentu in descending order,
 * as one-key string rows. The paging, ordering and criteria arguments do not enter the query.
 * getDataChooserResultSize returns the static size field.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetRodzajDokumentu {
	public static Logger log = Logger.getLogger(GetRodzajDokumentu.class);
	private static int size;
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("********************* GetRodzajDokumentu.getDataChooserResult********************");
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		
		// Without distinct, a value stored in several rows, such as one row per typ_dokumentu,
		// would be listed once for each row.
		builder.setQuery("select distinct rodzaj_dokumentu from p0066_rodzaj_typ_dokumentu order by rodzaj_dokumentu desc");
		// The column is read as a string under the key rodzaj_dokumentu, which GetTypDokumentu
		// expects in its criteria.
		builder.addScalar("rodzaj_dokumentu", StandardBasicTypes.STRING);
		return finder.find(builder);
	}
}
