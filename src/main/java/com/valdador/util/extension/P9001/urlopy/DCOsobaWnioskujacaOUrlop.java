/*
 * Lists the people a requester may file leave for: the users UserHolidayService returns for that
 * requester as superior, plus the requester's own record, filtered by the query text on
 * osoba_wnioskujaca. After the count goes into the static size field, the list passes through
 * checkNoOfResults, sorting on the same column and Tools.correctData. Every row then gets blank
 * leave date and day fields from addEmptyValues, which DCRodzajUrlopu also calls.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.util.extension.P9001.tools.DataChooserTools;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * Klasa odpowiadająca za dane datachooser'a
 * DCOSobaWnioskujacaOUrlop (osoba wnioskująca o urlop)
 */
public class DCOsobaWnioskujacaOUrlop implements DataChooser
{
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCOsobaWnioskujacaOUrlop.class);
	public static String nameDCKEYColumnForQuery = "osoba_wnioskujaca";
	/*
	 * Metoda zwracajaca wielkość danych datachooser'a
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	/*
	 * Metoda zwracająca rezultat datachooser'a
	 */
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		// Unlike DCOkolicznosc and DCRodzajUrlopu, the login is read from the
		// zglaszajacy_wniosek_log criterion.
		String sSkladajacyWniosek =  mCriteria.get("zglaszajacy_wniosek_log");
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try
		{
			UserHolidayService userHolidayService = new UserHolidayService(sSkladajacyWniosek);
			result = userHolidayService.getUsersHolidayBySuperior();
			// The requester's own row is appended to the list the service returned, so it is
			// filtered and sorted together with the other users.
			result.add(userHolidayService.getUserHoliday());
			result = Tools.filterByDCKEY(result, nameDCKEYColumnForQuery, mCriteria.get("GetDataChooserContentServlet_parameter_query"));
			size = result.size();
		}
		catch(Exception ex)
		{
			log.error("Błąd podczas pobierania osób wnioskujących o urlop", ex);
			// Any failure drops partial rows, so the chooser gets an empty list rather than an
			// unfiltered one, and size is reset to match.
			result = new ArrayList<Map<String, String>>();
			size = 0;
		}

		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);
		result = Tools.sortMapping(result, nameDCKEYColumnForQuery);
		result = Tools.correctData(result, nStartItem, nLimit, result.size());
		addEmptyValues(result);
		return result;
	}
	/**
	 * Sets the four leave fields to empty strings in each map in place, overwriting any value
	 * already there; an empty list is left unchanged.
	 */
	static void addEmptyValues(List<Map<String, String>> listToAddValues)
	{
		String [] idsValues = {"data_rozpoczecia_urlopu", "data_zakonczenia_urlopu", "ilosc_dni_urlopu", "ilosc_pozostalych_dni_us"};
		for (Map<String, String >record : listToAddValues)
		{
			for (String idValue : idsValues)
			{
				record.put(idValue, "");
			}
		}
	}
}
