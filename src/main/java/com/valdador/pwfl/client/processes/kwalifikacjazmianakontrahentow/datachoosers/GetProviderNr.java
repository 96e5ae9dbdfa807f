/*
 * Looks up contractors in pm_custom_kontrahenci for a form picker. It matches on the contractor
 * type from criteria key "typ_kontrahenta" and on a contractor number containing the typed query
 * text. Each row becomes a map under the six aliased column names, plus a city and a post code
 * that ProcessProvidersCardIndexes extracts from the city column. Without a type nothing is
 * queried and an empty list is returned; otherwise matches are paged.
 */
package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.client.processes.weryfikacjakontrahentow.ProcessProvidersCardIndexes;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetProviderNr implements DataChooser {

	private static int size;
	private static Logger log = Logger.getLogger(GetProviderNr.class);

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		String sInput = mCriteria.get("GetDataChooserContentServlet_parameter_query");
                
		String sContractorType = mCriteria.get("typ_kontrahenta");

		// With no type the result is empty, and the size method then reports 0.
		if(sContractorType == null) {
			log.warn("The value in mCriteria under key 'typ_kontrahenta' is null!");
			return results;
		}

		// DISTINCT drops duplicate rows. The aliases are the keys used in fields and in each
		// returned map.
		String sQuery = "SELECT DISTINCT nr_kontrahenta AS nr_kontrahenta_movex, nazwa_kontrahenta AS nazwa_firmy, ulica, miasto as miejscowosc, kod_kraju AS kraj, nip FROM pm_custom_kontrahenci WHERE typ=:typ_kontrahenta AND nr_kontrahenta LIKE :nr_kontrahenta";

		String[] fields = { "nr_kontrahenta_movex", "nazwa_firmy", "ulica", "miejscowosc", "kraj", "nip" };

		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder(sQuery);
		// The type is upper-cased before binding, and the number is wrapped in % so that LIKE
		// matches it anywhere. Example: typed "123" binds "%123%".
		builder.setParameter("typ_kontrahenta", sContractorType.toUpperCase());
		builder.setParameter("nr_kontrahenta", "%" + sInput + "%");

		for (String field : fields) {
			builder.addScalar(field, StandardBasicTypes.STRING);
		}

		List<Map<String, Object>> dbResults = finder.find(builder);
		
		for (Map<String, Object> dbRecord : dbResults) {
			Map<String, String> map = new HashMap<>();

			for (String field : fields) {

				// The raw city column is still stored under miejscowosc; the two extra keys hold
				// what the helper methods extract from it.
				if (field.equals("miejscowosc")) {
					map.put("miejscowosc_from_text", ProcessProvidersCardIndexes.getContractorCityFromText((String) dbRecord.get(field)));
					map.put("kod_pocztowy_from_text", ProcessProvidersCardIndexes.getContractorPostCodeFromText((String) dbRecord.get(field)));
				}

				map.put(field, (String) dbRecord.get(field));
			}
			results.add(map);
		}

		int size = results.size();
		// Paging caps start and end at the match count. Example: 7 rows, start 5, limit 5 gives
		// subList(5, 7).
		return results.subList(Math.min(nStartItem, size), nStartItem + nLimit > size ? size : nStartItem + nLimit);
	}
}
