package com.talrarex.util.extension.P0015.ckd;

import com.talrarex.util.extension.P0015.Functions;
import com.talrarex.util.extension.P0015.OUMethods.OUData;

import java.util.Calendar;
import java.util.Date;

/**
 * Narzędzia procesu CKD.
 */
public class CKDTools {

	/**
	 * Termin płatności faktury według warunków płatności dostawcy z IPAO: liczba dni, które kod
	 * warunków podaje (np. "30" lub "30J"), liczona od daty faktury, a bez niej od daty odbioru.
	 * Null, gdy kod nie podaje liczby dni albo brak obu dat.
	 */
	public static Date getTerminPlatnosci(String warunki_platnosci, Date data_odbioru, Date data_faktury) {
		String days = warunki_platnosci.replaceAll("\\D", "");
		Date start = data_faktury != null ? data_faktury : data_odbioru;
		if (days.isEmpty() || start == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(days));
		return calendar.getTime();
	}

	/** Księgowe sklepu (rola ckd_ksiegowa_s...), rozdzielone ";". */
	public static String getKsieForShop(String sSklep) {
		return String.join(";", Functions.getUsersListForLocalization(OUData.getUsersForRole_Set("ckd_ksiegowa_s%"), sSklep));
	}
}
