/*
 * Resolves the requesting user's employee code, adds it to the form criteria and passes those
 * criteria to ExecuteQueryDataChooser. The delegate's rows then go through
 * DataChooserTools.checkNoOfResults. The code comes from a query on the PRACOWNIK table of the
 * database named by Tools.getDBName, which matches the user's number against PESEL. The public
 * static size field is zeroed before that check and, if it is still zero afterwards, filled from
 * the delegate's count. getDataChooserResultSize instead re-runs the whole lookup unpaged and
 * counts the rows.
 */
package com.valdador.util.extension.P0066.datachoosers;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.util.extension.P9001.tools.DataChooserTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetNrFakturyDelegacja implements DataChooser {

	public static int size;
	public static Logger log = Logger.getLogger(GetNrFakturyDelegacja.class);

	/**
	 * This column name is handed to checkNoOfResults together with this chooser.
	 */
	public static String nameDCKEYColumnForQuery = "pracownik_delegacja";

	/**
	 * %s takes the database name as a prefix of PRACOWNIK, and PESEL is matched with LIKE against
	 * a bound parameter.
	 */
	private static final String USER_NO_QUERY = "SELECT kod_pracownika from %sPRACOWNIK where PESEL LIKE :pesel";

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// This asks for every row from item 0 with no ordering, so each count pays for a full run,
		// including the employee lookup.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		String sWnioskujacyLogin = mCriteria.get("wnioskujacy_login");
		String sEmployeeNo = getEmployeeNo(sWnioskujacyLogin);

		log.debug("Nr pracownika: " + sEmployeeNo);
		log.debug("mCriteria " + mCriteria);
		// The code is written into the caller's own criteria map, so it reaches the delegate as
		// nr_pracownika and stays in the map after the call.
		mCriteria.put("nr_pracownika", sEmployeeNo);

		ExecuteQueryDataChooser qdc = new ExecuteQueryDataChooser();
		// Ordering is passed as empty strings, so the caller's sort arguments do not reach the
		// delegate.
		result = qdc.getDataChooserResult(nStartItem, nLimit, "", "", mCriteria, mCustomKeys);
		
		// size is zeroed first; if it is still zero after checkNoOfResults, the delegate's own
		// count is stored.
		size = 0;

		result = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, result);

		if (size == 0) {
			size = qdc.getDataChooserResultSize(mCriteria, mCustomKeys);
		}

		return result;
	}

	private String getEmployeeNo(String sUserName) {
		String result = "";
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		User user = userFinder.findByUserName(sUserName);
		// The user's number serves as the PESEL value, and findByUserName must return a user
		// because getNumber is called on it directly.
		String sPesel = user.getNumber();

		String sDBName = Tools.getDBName();
		
		log.debug("sDBNameBef: " + sDBName);
		// Each backslash in the name is doubled before the name enters the query text; for example
		// a\b becomes a\\b.
		sDBName = sDBName.replaceAll("\\\\", "\\\\\\\\");
		log.debug("sDBNameAft: " + sDBName);
		String sQuery = String.format(GetNrFakturyDelegacja.USER_NO_QUERY, sDBName);

		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(sQuery);
		builder.setParameter("pesel", sPesel);
		builder.addScalar("kod_pracownika", StandardBasicTypes.STRING);
		List<Map<String, Object>> queryResult = finder.find(builder);
		log.debug("queryResult " + queryResult);

		// Only the first row is used. With no rows, or a null kod_pracownika, the method returns
		// the empty string.
		if (queryResult != null && queryResult.size() > 0) {
			Object oResult = queryResult.get(0).get("kod_pracownika");
			if (oResult != null) {
				result = oResult.toString();
			}
		}
		
		return result;
	}

}
