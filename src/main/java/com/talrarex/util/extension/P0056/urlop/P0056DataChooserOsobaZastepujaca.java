package com.talrarex.util.extension.P0056.urlop;

import com.talrarex.util.extension.P0056.HrSystemIntegration;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0056DataChooserOsobaZastepujaca {
	
	private static int iloscWynikow;
	
	public static Logger log = Logger.getLogger(P0056DataChooserOsobaZastepujaca.class);
	
	/**
	 * Lists the HR employees of the unit whose name contains the typed text as substitute
	 * candidates and returns one page of them.
	 */
	public List<Map<String,String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String,String> mCriteria, Map<String,String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		//Pobieranie przekazanych kryteriów do wykorzystania
		String wnioskujacy_login = mCriteria.get("wnioskujacy_login");
		String jednostka = mCriteria.get("jednostka_organizacyjna");
		String osoba_zastepujaca = mCriteria.get("GetDataChooserContentServlet_parameter_query").toUpperCase();
		//Ograniczenie Organizational Unit dla WF do 7 znakow
		if(jednostka.length() > 7)
			jednostka = jednostka.substring(0,7);
		ArrayList<HashMap<String, Object>> hrSystemResults = HrSystemIntegration.getUsersForOrganizationalUnit(jednostka);
		for(HashMap<String, Object> oneHrResult : hrSystemResults)
		{
			String dane = oneHrResult.get("IMIE").toString() + " " + oneHrResult.get("NAZWISKO").toString();
			if(!dane.toUpperCase().contains(osoba_zastepujaca))
				continue;
			String hr_ip = String.valueOf((Integer)oneHrResult.get("IP"));
			// Left-pads the HR number to seven digits, e.g. 1234 becomes "0001234", to match the
			// user "number" property.
			while(hr_ip.length() < 7)
			{
				hr_ip = "0".concat(hr_ip);
			}
			String login = "";
			UserFinder    uf   = FinderFactory.getUserFinder();	
			List<User>  list =  uf.findByProperty("number", hr_ip, null, null);	
			// With several matching users the last login wins; with none the login stays empty.
			for(User user : list){
				login = user.getUserName();	
			}
			Map<String,String> oneResult = new HashMap<String,String>();
			oneResult.put("osoba_zastepujaca_login", login);
			oneResult.put("osoba_zastepujaca_imie_i_nazwisko", dane);
			oneResult.put("osoba_zastepujaca_hr_ip", hr_ip);
			results.add(oneResult);
		}
		// Stored in a static field, so it holds the count from the most recent call on any
		// instance.
		this.iloscWynikow = results.size();
		int nEndItem = nStartItem + nLimit;
		// The page end is clamped to the list size; a start past it gives no rows.
		if(nEndItem >= results.size())
			nEndItem = results.size();
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}
	
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
