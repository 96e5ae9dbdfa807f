/*
 * Lists purchasing areas from pm_tab_obszary_zakupow for a form picker, each with its responsible
 * user's login and full name. The full name is looked up through UserService. Rows are kept when
 * the area contains the text under criteria key "obszar", ignoring case, and the kept rows are
 * paged. The size method counts them with an unpaged call.
 */
package com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class GetShoppingAreas implements DataChooser {

	private static int size;
	private static Logger log = Logger.getLogger(GetShoppingAreas.class);
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<>();
		UserService userService =  ServiceFactory.getUserService();
		String sTypedValue = mCriteria.get("obszar");
		// With no typed text, the empty string matches every area.
		if (sTypedValue == null) { sTypedValue = ""; }

		sTypedValue = sTypedValue.toUpperCase();

		String sQuery = "SELECT area, responsible_user FROM pm_tab_obszary_zakupow";
		SQLFinder finder = FinderFactory.getSQLFinder();
		SQLBuilder builder = new SQLBuilder(sQuery);

		builder.addScalar("area", StandardBasicTypes.STRING);
		builder.addScalar("responsible_user", StandardBasicTypes.STRING);

		List<Map<String, Object>> databaseResultsList = finder.find(builder);

		for (Map<String, Object> databaseRecordMap : databaseResultsList) {
			String sArea = (String) databaseRecordMap.get("area");
			String sResponsibleUserLogin = (String) databaseRecordMap.get("responsible_user");
			
			// An unknown login leaves this empty and logs a warning; the row is still returned if
			// its area matches.
			String sResponsibleUserFullName="";
			
			// One user lookup is made per row read, before the area filter decides whether the row
			// is kept.
			User user = userService.getUser(sResponsibleUserLogin);
			if(user!=null){
				sResponsibleUserFullName = user.getFullName();
			}
			else{
				log.warn("Not found user for login: ".concat(sResponsibleUserLogin));
			}
			
			// Example: typed "it" becomes "IT" and keeps any area whose upper-cased name contains
			// it.
			if (sArea.toUpperCase().contains(sTypedValue)) {
				Map<String, String> record = new HashMap<>();
				record.put("obszar", sArea);
				// Each kept row carries three keys: the area, the full name (empty when the user
				// was not found) and the login.
				record.put("osoba_odpowiedzialna", sResponsibleUserFullName);
				record.put("osoba_odpowiedzialna_login", sResponsibleUserLogin);
				results.add(record);
			}
		}

		int size = results.size();
		// Example: 5 matches, start 0, limit 2 gives subList(0, 2); start 6 gives subList(5, 5),
		// an empty page.
		return results.subList(Math.min(nStartItem, size), nStartItem + nLimit > size ? size : nStartItem + nLimit);
	}
}
