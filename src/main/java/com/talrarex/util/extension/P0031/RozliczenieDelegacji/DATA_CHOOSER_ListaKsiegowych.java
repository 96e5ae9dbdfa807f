/*
 * Builds the pick list for a chooser of accountants. The semicolon-separated logins in
 * listaKsiegowych become rows holding the login and the user's "last first" name from the Shark
 * user administration, with a catch-all row placed first. The list is then narrowed by the typed
 * query key. Paging and ordering arguments are not used, so the size method rebuilds the whole
 * list.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class DATA_CHOOSER_ListaKsiegowych implements DataChooser {

	public static Logger log = Logger.getLogger(DATA_CHOOSER_ListaKsiegowych.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String queryKey = "";
		try{
			queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			if(queryKey!=null && queryKey.compareTo("")!=0){
				// A star becomes the regex group (.*) and percent signs are dropped, so "kow*"
				// turns into "kow(.*)". A key made only of "%" ends up empty, which turns
				// filtering off below.
				queryKey = queryKey.replace("*", "(.*)").replace("%", "");
			}
			
			
			String listaKsiegowych = mCriteria.get("listaKsiegowych");
			if(listaKsiegowych!=null && listaKsiegowych.compareTo("")!=0){
				//loginy ksiegowych rozdzielone srednikami
				String allUserId[] = listaKsiegowych.split(";");
				
				UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				for(int i = 0; i<allUserId.length; i++){
					String userId = allUserId[i];
					// Empty entries, as in "a;;b", which splits into "a", "" and "b", are skipped.
					if(userId.compareTo("")!=0){
						
						String sUserFirstName = userGroupAdministration.getUserFirstName(userId);	
						String sUserLastName = userGroupAdministration.getUserLastName(userId);
						String sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
						
						Map<String, String> oneResult = new HashMap<String, String>();		
						oneResult.put("Login", userId);
						oneResult.put("NazwiskoImie", sRealUserName);
						
						results.add(oneResult);
					}
				}
				
				// The catch-all row carries the whole raw login list as its Login and "*" as its
				// name, so choosing it selects every listed accountant at once.
				Map<String, String> all = new HashMap<String, String>();		
				all.put("Login", listaKsiegowych);
				all.put("NazwiskoImie", "*");
				
				results.add(0, all);//pozycja "wszyscy" na pierwszym miejscu
			}

			List<Map<String, String>> filteredResults = new ArrayList<Map<String, String>>();
			if(results.size()>0 && queryKey!=null && queryKey.compareTo("")!=0){
				log.debug("Wyeliminowanie nazwiska i imienia nie pasujących do klucza ('" + queryKey + "')");
				queryKey = queryKey.toUpperCase();
				// Any key that had a star now holds "(.*)", so it is used as a regular expression
				// over the upper-cased name: "KOW(.*)" keeps "KOWALSKI JAN". A malformed pattern
				// only drops that row.
				if (queryKey.contains("*"))
				{
					// odfiltrowanie wynikow
					for(int i=0; i<results.size(); i++){
						String imieNazwisko = results.get(i).get("NazwiskoImie");
						imieNazwisko = imieNazwisko.toUpperCase();
						try {
							if(imieNazwisko.matches(queryKey))
							{
								filteredResults.add(results.get(i));
							}
						}
						catch (Exception ex)
						{
							
						}
					}
				}
				else 
				{
					// Without a star the name must equal the key ignoring case: "kowalski jan"
					// matches, but "kowalski" alone matches nothing.
					for(int i=0; i<results.size(); i++){
						queryKey = queryKey.toLowerCase();
						String imieNazwisko = results.get(i).get("NazwiskoImie");
						imieNazwisko = imieNazwisko.toUpperCase();
						if(imieNazwisko.compareToIgnoreCase(queryKey)==0){
							filteredResults.add(results.get(i));
						}
					}
				}
			}
			else{
				log.debug("Nie ograniczami listy, klucz jest pusty");	
				filteredResults = results;
			}
			
			results = filteredResults;
		}catch(Exception e){
			// Failures such as a Shark lookup error are only logged. The list is returned as far
			// as it got, and unfiltered if filtering had not finished.
			log.error(e.getMessage(), e);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

}
