/*
 * Supplies original-contract-number rows for a form chooser from ExecuteQueryDataChooser. Before
 * the query it writes sort settings and empty defaults for absent window criteria into the
 * caller's criteria map, and afterwards it stores the query's count in the static size field.
 */
package com.valdador.util.extension.P9001.umowy;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Chooser for the original contract number. The reported count is the query's count for the
 * given criteria.
 */
public class DCNumerUmowyPierwotnej implements DataChooser {
	public static int size = 0;
	public static String[] arrayWindowIdsCriteria = { "numer_umowy_pierwotnej_win", "identyfikator_umowy_pie_win",
			"kontrahent_win", "nip_kontrahenta_win", "numer_kontrahenta_win", "data_zawarcia_win",
			"sposob_zamkniecia_umowy_win", "data_obowiazywania_do_win", "data_obowiazywania_od_win",
			"osoba_odpowiedzialna_win", "przedmiot_umowy_win", "numer_umowy_win", "adres_kontrahenta_win",
			"krszdg_kontrahenta_win", "regonpesel_kontrahenta_win", "status_umowy_win", "osoba_odpowiedzialna_lo_win", "typ_umowy_win" };
	public static Logger log = Logger.getLogger(DCNumerUmowyPierwotnej.class);

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return new ExecuteQueryDataChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.debug("wykonuję operacje mające na celu dostosowanie działanie okna do parametrów QDC");

		// Default order is ascending by numer_umowy_win; a non-empty sOrderProperty replaces both
		// keys, with order_dir set to sOrder as given. sOrderProperty must not be null, since
		// isEmpty is called on it.
		mCriteria.put("order_value", "numer_umowy_win");
		mCriteria.put("order_dir", "asc");

		if (!sOrderProperty.isEmpty()) {
			mCriteria.put("order_value", sOrderProperty);
			mCriteria.put("order_dir", sOrder);
		}

		// Any criterion listed in arrayWindowIdsCriteria that is missing or null is put as "", so
		// every window parameter reaches the query.
		for (String index : arrayWindowIdsCriteria) {
			if (mCriteria.get(index) == null) {
				mCriteria.put(index, "");
			}
		}

		List<Map<String, String>> result = new ArrayList<>();
		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		result = qdc.getDataChooserResult(nStartItem, nLimit, sOrderProperty, sOrder, mCriteria, mCustomKeys);
		size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);

		return result;

	}

}
