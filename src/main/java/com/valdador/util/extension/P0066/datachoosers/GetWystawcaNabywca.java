/*
 * Searches the contractor view WAapi_v_fk_kontrahent, in the database named by Tools.getDBName,
 * for rows of the client id_klienta whose NIP or name starts with the typed text. Columns are
 * renamed to the keys the form uses. All matches are fetched, their count is kept in the static
 * size field, and the requested page is cut out in memory. getDataChooserResultSize runs the same
 * search over the full range and counts the result.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetWystawcaNabywca {
	public static Logger log = Logger.getLogger(GetWystawcaNabywca.class);
	private static int size;

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Start 0 with limit Integer.MAX_VALUE yields every match, and 0 plus that limit stays
		// within int range.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	public List<Map<String, Object>> getDataChooserResult(int startItem, int limit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		log.trace("********************* GetWystawcaNabywca.getDataChooserResult********************");
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();

		// When nothing is typed the text is empty and the pattern is just %, so every row of the
		// client matches.
		String criteria = mCriteria.get("GetDataChooserContentServlet_parameter_query");

		if (criteria == null) {
			criteria = "";
		}

		String f_id = mCriteria.get("id_klienta");
		
		String db = Tools.getDBName();
		// Each backslash in the name is doubled, for example a\b becomes a\\b, and the name is
		// then placed directly before the view name with nothing in between.
		db = db.replaceAll("\\\\", "\\\\\\\\");
		log.debug(db);		
		
		// The NIP test strips dashes and spaces from the stored value only. A stored 123-456-78-90
		// is compared as 1234567890, so typed 123456 matches but typed 123-456 does not. The name
		// test lowercases both sides, and an empty or missing kraj becomes PL.
		builder.setQuery("SELECT k_nip AS nip, k_kod AS kod,  k_regon AS regon, k_id AS id_wystawcy_nabywcy, k_nazwa AS nazwa, case when isnull(k_kraj, '')='' then 'PL' else k_kraj end AS kod_kraju, k_kod_pocz AS kod_pocztowy, k_miejscowosc AS miasto, k_ulicalokal AS ulica_i_nr, k_iban AS iban"
								+ " FROM "+ db+ "WAapi_v_fk_kontrahent WHERE ( REPLACE( REPLACE(k_nip, '-', ''), ' ', '') like :criteria OR LOWER(k_nazwa) like LOWER(:criteria) ) AND f_id=:param3");
		// Only a trailing % is added, so this is a prefix match: ab becomes ab%.
		builder.setParameter("criteria", criteria + "%");
		builder.setParameter("param3",f_id);
		
		builder.addScalar("nip", StandardBasicTypes.STRING);
		builder.addScalar("kod", StandardBasicTypes.STRING);
		builder.addScalar("regon", StandardBasicTypes.STRING);
		builder.addScalar("id_wystawcy_nabywcy", StandardBasicTypes.STRING);
		builder.addScalar("nazwa", StandardBasicTypes.STRING);
		builder.addScalar("kod_kraju", StandardBasicTypes.STRING);
		builder.addScalar("kod_pocztowy", StandardBasicTypes.STRING);
		builder.addScalar("miasto", StandardBasicTypes.STRING);
		builder.addScalar("ulica_i_nr", StandardBasicTypes.STRING);
		builder.addScalar("iban", StandardBasicTypes.STRING);

		List<Map<String, Object>> data = finder.find(builder);
		
		// size is set before paging, so it holds the full match count and not the page length.
		size = data.size();
		// Clamped to the row count: with 25 rows, start 20 and limit 10, rows 20 to 24 are
		// returned. A startItem past the count gives no rows.
		int endItem = startItem + limit;
		if (endItem >= data.size()) {
			endItem = data.size();
		}
		// subList returns a view backed by data, not a separate copy.
		return data.subList(Math.min(startItem, endItem), endItem);
	}
}
