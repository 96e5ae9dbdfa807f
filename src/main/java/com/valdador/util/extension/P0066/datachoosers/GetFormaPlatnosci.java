/*
 * Returns every forma_platnosci value from table p0066_forma_platnosci as a list of one-key rows,
 * fetched through the platform SQL finder. The paging, ordering and criteria arguments play no
 * part in the query. getDataChooserResultSize returns the class-wide static size field instead of
 * counting rows.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetFormaPlatnosci {
	public static Logger log = Logger.getLogger(GetFormaPlatnosci.class);
	private static int size;

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("********************* GetFormaPlatnosci.getDataChooserResult********************");
		SQLFinder finder = FinderFactory.getSQLFinder();
		// A new builder is made on each call, so no query text or scalars carry over from an
		// earlier call.
		SQLBuilder builder = new SQLBuilder();

		builder.setQuery("select forma_platnosci from p0066_forma_platnosci");
		// The scalar names the key that each row map holds and reads the column as a string.
		builder.addScalar("forma_platnosci", StandardBasicTypes.STRING);
		return finder.find(builder);
	}
}
