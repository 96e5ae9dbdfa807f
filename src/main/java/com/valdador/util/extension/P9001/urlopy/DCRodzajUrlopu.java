/*
 * Supplies leave types for the requester named by osoba_wnioskujaca_login, as returned by
 * UserHolidayService.getHolidayTypeWithDayNo with the argument BEFORE. They are filtered by the
 * query text on rodzaj_urlopu and counted into the static size field. The list then passes through
 * checkNoOfResults and is sorted on the same column. Finally each row is given blank leave date
 * and day fields.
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
 * Klasa DCRodzajUrlopu (rodzaju urlopu) zarządza pobraniem
 * danych do consumera
 */
public class DCRodzajUrlopu implements DataChooser 
{
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCRodzajUrlopu.class);
	public static String nameDCKEYColumnForQuery = "rodzaj_urlopu";
	/*
	 * Metoda zwracajaca wielkość datachooser'a
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	/*
	 * Metoda zwracała dane datachooser'a
	 */
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		String sSkladajacyWniosek =  mCriteria.get("osoba_wnioskujaca_login");
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		try
		{
			UserHolidayService userHolidayService = new UserHolidayService(sSkladajacyWniosek);
			result = userHolidayService.getHolidayTypeWithDayNo("BEFORE");
			// If this filter throws, result keeps the unfiltered list returned just above; if the
			// service throws, it stays empty.
			result = Tools.filterByDCKEY(result, nameDCKEYColumnForQuery, mCriteria.get("GetDataChooserContentServlet_parameter_query"));
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
		}
		// Taken after filtering but before checkNoOfResults. For example, 7 rows left after
		// filtering give size 7, whatever checkNoOfResults returns.
		size = result.size();
		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);
		result = Tools.sortMapping(result, nameDCKEYColumnForQuery);
		// Reuses DCOsobaWnioskujacaOUrlop's helper, setting the same four leave date and day
		// fields to empty strings in each row.
		DCOsobaWnioskujacaOUrlop.addEmptyValues(result);
		return result;
	}
}
