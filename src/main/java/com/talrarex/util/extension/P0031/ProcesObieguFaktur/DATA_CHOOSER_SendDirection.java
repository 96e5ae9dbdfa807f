/*
 * Supplies a data chooser with send directions, one row per direction under the key "Kierunek".
 * The directions come from the semicolon-separated "kierunki" custom key, or, when that is empty,
 * from the routesMap list whose key appears in the current activity id. The rows are then cut to
 * the requested page. The size method reruns the same lookup without paging, so it counts the same
 * rows the list returns.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class DATA_CHOOSER_SendDirection implements DataChooser{
	
	public static Logger log = Logger.getLogger(DATA_CHOOSER_SendDirection.class);	
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {		
		
		log.trace("************************* getDataChooserResult() ********************");		
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
				
		// A non-empty custom list wins, and the activity mapping is consulted only when it is null
		// or empty.
		String kierunki = mCustomKeys.get("kierunki");
		
		// String.valueOf turns a missing activityId into the text "null", which contains no key,
		// so kierunki stays null and the result is an empty list.
		String activityId = String.valueOf(mCriteria.get("activityId"));
		
		// bez podanych kierunkow bierzemy liste przypisana do aktywnosci
		if (StringUtils.isEmpty(kierunki))
		{	
			Iterator it = routesMap.entrySet().iterator();
		    while (it.hasNext()) 
		    {
		    	Map.Entry pairs = (Map.Entry)it.next();
		        
		        String currentKey = String.valueOf(pairs.getKey());
		        		        
		        // Matching is by substring, so an id such as "zlom_fak_act4_x" takes the
		        // "zlom_fak_act4" list; if several keys occur in one id, HashMap iteration order
		        // decides which wins.
		        if (activityId.contains(currentKey))
		        {
		        	kierunki = String.valueOf(pairs.getValue());
		        	
		        	break;
		        }
		        
		    }	
		}
		
		String[] kierunkiTab = (kierunki == null) ? new String[0] : kierunki.split(";");
				
		for (int i = 0; i<kierunkiTab.length; i++)
		{
			Map<String, String> oneResult = new HashMap<String, String>();
			
			oneResult.put("Kierunek", kierunkiTab[i]);
			
			results.add(oneResult);			
		}
				
		// For example, start 1 and limit 10 over the two rows of "zlom_fak_act4" give end 11,
		// clamped to 2, so the sublist holds only "Przekazanie"; a start past the clamped end
		// resets to 0 and returns the rows from the beginning.
		int nEndItem = nStartItem + nLimit;
		
		if (nEndItem > results.size()) 
		{
			nEndItem = results.size();
		}
		
		if (nStartItem > nEndItem) 
		{
			nStartItem = 0;
		}
		
		return results.subList(nStartItem, nEndItem);
		
	}	

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("************************* getDataChooserResultSize() ********************");		
		// A null criteria or custom-key map raises NullPointerException inside the lookup, which
		// the catch below reports as a size of zero.
		try{
			// the same directions as the list, the task's routes included
			return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
		}
		catch(NullPointerException nullEx)
		{
			log.error(nullEx.getMessage(),nullEx);
			
			return 0;
		}
        
	}
	
	//activity Id i lista dla niego
	public static HashMap<String,String> setRoutesMap()
	{
		HashMap<String,String> routes= new HashMap<String,String>();
		
		routes.put("zlom_fak_wer1", "Zapytanie;Przekazanie;Weryfikatorzy w Kancelarii Spółki;Weryfikatorzy w Spółce");
		routes.put("zlom_fak_wer2", "Zapytanie;Przekazanie;Weryfikatorzy w Spółce"); 
		routes.put("zlom_fak_act7", "Zapytanie;Przekazanie;Weryfikatorzy w Księgowości");
		routes.put("zlom_fak_wer3", "Zapytanie;Przekazanie;Weryfikatorzy w Księgowości");
		routes.put("zlom_fak_werks", "Zapytanie;Przekazanie");		
		routes.put("zlom_fak_act3", "Zapytanie;Przekazanie;Zmiana planu płatności;Akceptacja do płatności");
		routes.put("zlom_fak_act4", "Zapytanie;Przekazanie");
		routes.put("zlom_fak_act5", "Zapytanie;Przekazanie;Autoryzacja do płatności");
		
		
		return routes;
	}
	

	/**
	 * Built once when the class loads; keys are activity ids and values are semicolon-separated
	 * direction lists.
	 */
	public static HashMap<String, String> routesMap = setRoutesMap();
	
}
