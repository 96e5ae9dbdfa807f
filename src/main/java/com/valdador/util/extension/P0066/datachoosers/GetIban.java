/*
 * Looks up IBAN values in p0066_iban for one NIP taken from the form criteria. The custom key iban
 * selects which criterion supplies that NIP, and the rows come back as one-key maps under iban.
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

public class GetIban {
	public static Logger log = Logger.getLogger(GetIban.class);
	private static int size;

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		return size;
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace("********************* GetIban.getDataChooserResult********************");
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();

		// mCustomKeys must hold iban, because the comparisons below call equals on this value
		// directly.
		String iban = mCustomKeys.get("iban");

		// wystawca reads nip_wystawcy and nabywca reads nip_nabywcy; any other value keeps this
		// initial empty string as the bound NIP.
		String nip = "";
		if (iban.equals("wystawca")) {
			nip = mCriteria.get("nip_wystawcy");
		} else if (iban.equals("nabywca")) {
			nip = mCriteria.get("nip_nabywcy");
		}

		builder.setQuery("select iban from p0066_iban WHERE nip=:nip");
		// The NIP is bound as a named parameter and is not concatenated into the SQL text.
		builder.setParameter("nip", nip);
		builder.addScalar("iban", StandardBasicTypes.STRING);
		return finder.find(builder);
	}
}
