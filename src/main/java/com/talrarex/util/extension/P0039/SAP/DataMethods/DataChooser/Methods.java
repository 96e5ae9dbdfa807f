package com.talrarex.util.extension.P0039.SAP.DataMethods.DataChooser;

import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The SAP data of P0039's data choosers, kept in the program's database, by the custom key "key": the suppliers
 * (DOSTAWCA, pm_cust_kontrahent) of a business unit (criterion jednostka_gospodarcza) whose name or tax number (NIP)
 * holds the criterion nazwa_dostawcy, and the purchase orders (ZAMOWIENIE, pm_cust_zamowienie_sap) with their
 * supplier's data, of the supplier nr_dostawcy_sap where it is given. The text typed in the field
 * (GetDataChooserContentServlet_parameter_query) begins the supplier's or the order's number. With the custom key
 * "key_limitandoffset" TRUE only limit rows from offset are given.
 */
public class Methods {

	public List<Map<String, Object>> getDataFromDB(Map<String, String> customKeys, String orderProperty, String order, int limit,
			int offset, Map<String, String> criteria) {
		SQLBuilder builder;
		if ("ZAMOWIENIE".equals(customKeys.get("key"))) {
			builder = new SQLBuilder("SELECT z.nr_zamowienia, z.nr_dostawcy, k.nazwa, k.nip, z.wartosc_netto, z.waluta, k.grupa_kont, k.miasto,"
					+ " k.kod_pocztowy, k.ulica, k.kraj, k.warunki_platnosci_jednostka, z.forma_platnosci, z.zaklad, z.jednostka"
					+ " FROM pm_cust_zamowienie_sap z JOIN pm_cust_kontrahent k ON k.nr_kontrahenta_sap = z.nr_dostawcy"
					+ " AND k.jednostka_gospodarcza = z.jednostka WHERE z.nr_zamowienia LIKE :numer"
					+ " AND (:dostawca = '' OR z.nr_dostawcy = :dostawca) ORDER BY z.nr_zamowienia");
			builder.setParameter("dostawca", StringUtils.defaultString(criteria.get("nr_dostawcy_sap")));
		} else if ("DOSTAWCA".equals(customKeys.get("key"))) {
			builder = new SQLBuilder("SELECT * FROM pm_cust_kontrahent WHERE jednostka_gospodarcza = :jednostka"
					+ " AND (nazwa LIKE :nazwa OR nip LIKE :nazwa) AND nr_kontrahenta_sap LIKE :numer ORDER BY nr_kontrahenta_sap");
			builder.setParameter("jednostka", criteria.get("jednostka_gospodarcza"));
			builder.setParameter("nazwa", "%" + StringUtils.defaultString(criteria.get("nazwa_dostawcy")) + "%");
		} else {
			throw new IllegalArgumentException("Nieznany klucz danych SAP: " + customKeys.get("key"));
		}
		builder.setParameter("numer", StringUtils.defaultString(criteria.get("GetDataChooserContentServlet_parameter_query")) + "%");
		List<Map<String, Object>> rows = FinderFactory.getSQLFinder().find(builder);
		if ("TRUE".equals(customKeys.get("key_limitandoffset"))) {
			rows = rows.subList(Math.min(offset, rows.size()), Math.min(offset + limit, rows.size()));
		}
		return rows;
	}
}
