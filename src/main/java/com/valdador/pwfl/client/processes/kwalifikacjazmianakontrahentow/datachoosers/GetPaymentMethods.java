/*
 * Offers two fixed payment methods to a form picker without any database access. It filters them
 * by the text under criteria key "metoda_platnosci" and pages the result the same way as the
 * database-backed pickers.
 */
package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetPaymentMethods implements DataChooser {

	private static int size;
	/**
	 * These are the choices in display order. Matching upper-cases them, so their case does not
	 * affect filtering.
	 */
	private final String[] paymentMethods = { "Bank transfer", "Cash" };
	
	@Override
	public int getDataChooserResultSize(
			Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {

		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(
			int nStartItem,
			int nLimit,
			String sOrderProperty,
			String sOrder,
			Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		String sTypedValue = mCriteria.get("metoda_platnosci");
		if (sTypedValue == null) { sTypedValue = ""; }
		sTypedValue = sTypedValue.toUpperCase();

		for (String method : paymentMethods) {
			// A method is kept if it contains the typed text, or if the text exactly names any
			// method. Example: "cash" becomes "CASH", which equals a method name, so both methods
			// are listed; "ca" lists only Cash.
			if (method.toUpperCase().contains(sTypedValue) || dcIsFilled(sTypedValue)) {
				Map<String, String> record = new HashMap<>();
				record.put("metoda_platnosci", method);
				results.add(record);
			}
		}

		int size = results.size();
		return results.subList(Math.min(nStartItem, size), nStartItem + nLimit > size ? size : nStartItem + nLimit);
	}


	/**
	 * Returns true only when the typed text equals some method name upper-cased; the caller has
	 * already upper-cased the text.
	 */
	private boolean dcIsFilled(String sTypedValue) {
		for (String method : paymentMethods) {
			if (sTypedValue.equals(method.toUpperCase())) {
				return true;
			}
		}
		return false;
	}
}
