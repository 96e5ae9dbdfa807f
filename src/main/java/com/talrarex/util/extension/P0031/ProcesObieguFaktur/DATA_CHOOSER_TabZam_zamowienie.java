/*
 * Lists orders for one company and supplier from the stored template "Tab zam, zamowienie", using
 * limit/offset paging. For each order row it then runs a second stored query by that row's
 * processid and copies the first hit's id into the row as "activityid". Every failure is logged,
 * and the rows gathered so far are returned. The size method does no querying.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.extension.P0031.P00031Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabZam_zamowienie {
	public static Logger log = Logger.getLogger(DATA_CHOOSER_TabZam_zamowienie.class);
	
	/**
	 * This field is static, so every instance shares it. It starts at 0 and is what
	 * getDataChooserResultSize returns.
	 */
	private static int size = 0;
	
	public ArrayList<HashMap<String, Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("************************* DATA_CHOOSER_TabZam_zamowienie() ********************");
		ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		
		try{
			//wyszukiwane slowo kluczowe
			String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			
			//id spolki
			String spolka = mCriteria.get("spolka");
			
			//id dostawcy
			String dostawca = mCriteria.get("dostawca");
			
			String query = P00031Util.getQueryFromDB("zlom_fak", "Tab zam, zamowienie");
			
			// Quotes in the company, supplier and search key are doubled for SQL literals. @limit@
			// and @offset@ take nLimit and nStartItem as they are, unlike the start/end window in
			// the VAT chooser.
			query = query.replace("@spolka@", spolka.replace("'", "''"));
			query = query.replace("@dostawca@", dostawca.replace("'", "''"));
			query = query.replace("@key@", queryKey.replace("'", "''"));
			query = query.replace("@limit@",String.valueOf(nLimit));
			query = query.replace("@offset@",String.valueOf(nStartItem));
			
			results = P00031Util.executeQuery(query);
			
			log.debug("Pobrano "+results.size()+" zamwien, dla spolki"+spolka+", dla dostawcy: "+dostawca);
			
			//pobieranie activityid
			for(int i=0;i<results.size();i++){
				
				String processId = (String)results.get(i).get("processid");
				
				String activityIdQuery = P00031Util.getQueryFromDB("zlom_fak", "Tab zam, activityId");
				
				activityIdQuery = activityIdQuery.replace("@processid@", processId);
				
				ArrayList<HashMap<String,Object>> results2 = P00031Util.executeQuery(activityIdQuery);
				
				// Only the first match's id is used, and rows with no match get no "activityid"
				// key at all.
				if(results2.size()>0){
					String activityid = (String)results2.get(0).get("id");
					
					results.get(i).put("activityid", activityid);
				}
			}
			
		}catch(Exception e){
			// An exception partway through the loop leaves the earlier rows enriched and the later
			// ones without "activityid".
			log.error("Wystapil blad podczas pobierania zamowien: "+e.getMessage(), e);
		}
		
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		return size;
	}
}
