/*
 * Supplies contract-number rows for a form chooser from ExecuteQueryDataChooser, after making sure
 * every window criterion key is present. Each returned row is tagged with the query key taken from
 * the criteria, and the query's count for the same criteria is kept in the static size field.
 */
package com.valdador.util.extension.P9001.umowy;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contract-number chooser. The reported count is the query's count for the given criteria.
 */
public class DCNumerUmowy implements DataChooser {
	public static int size = 0;
	/**
	 * Criteria keys that getDataChooserResult adds with an empty value when the caller's map lacks
	 * them.
	 */
	public static String[] arrayWindowIdsCriteria = { "numer_umowy_pierwotnej_win", "identyfikator_umowy_pie_win",
			"kontrahent_win", "nip_kontrahenta_win", "numer_kontrahenta_win", "data_zawarcia_win",
			"sposob_zamkniecia_umowy_win", "data_obowiazywania_do_win", "data_obowiazywania_od_win",
			"osoba_odpowiedzialna_win", "przedmiot_umowy_win", "numer_umowy_win", "adres_kontrahenta_win",
			"krszdg_kontrahenta_win", "regonpesel_kontrahenta_win", "status_umowy_win", "osoba_odpowiedzialna_lo_win",
			"typ_umowy_win" };

	public static Logger log = Logger.getLogger(DCNumerUmowyPierwotnej.class);

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.debug("wykonuję operacje mające na celu dostosowanie działanie okna do parametrów QDC");

		// Mutates the caller's criteria map: a missing or null-valued key becomes "", so the query
		// gets every window parameter even when the form sent only some of them.
		for (String index : arrayWindowIdsCriteria) {
			if (mCriteria.get(index) == null) {
				mCriteria.put(index, "");
			}
		}

		List<Map<String, String>> result = new ArrayList<>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		result = qdc.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		// If the criteria hold no GetDataChooserContentServlet_parameter_query entry, dckey is
		// null and every row gets a null pusta_wartosc.
		String dckey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		for (Map<String, String> record : result) {
			record.put("pusta_wartosc", dckey);
		}
		return result;

	}
}
