/*
 * Returns the typ_dokumentu values paired with the rodzaj_dokumentu chosen in the form. They are
 * read from the same p0066_rodzaj_typ_dokumentu table that GetRodzajDokumentu lists its values
 * from. The paging and ordering arguments do not enter the query, and getDataChooserResultSize
 * returns the static size field.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetTypDokumentu {
	public static Logger log = Logger.getLogger(GetTypDokumentu.class);
	private static int size;
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("********************* GetTypDokumentu.getDataChooserResult********************");
		
		// Because this value comes from the criteria, the list follows the rodzaj chosen in the
		// form; if the key is absent, get yields null and that null is bound.
		String rodzaj_dokumentu = mCriteria.get("rodzaj_dokumentu");
		
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		
		// The query has no distinct or order by, so repeated typ_dokumentu values for one rodzaj
		// all appear, in database order.
		builder.setQuery("select typ_dokumentu from p0066_rodzaj_typ_dokumentu where rodzaj_dokumentu=:rodzaj_dokumentu");
		builder.setParameter("rodzaj_dokumentu", rodzaj_dokumentu);
		builder.addScalar("typ_dokumentu", StandardBasicTypes.STRING);
		return finder.find(builder);
	}
}
