/*
 * Runs as an automatic workflow step that reads symbol_spolki and sciezka_akceptacjidzial from the
 * process variables and queries the SubstantivePerson data chooser with them. It stores the
 * returned logins, joined with ";", in osoba_merytoryczna_logi and clears osoba_merytoryczna, in
 * both the activity and process maps. The finally block always writes both maps back and, only
 * after an exception, adds a process comment.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.procesfaktur.datachoosers.SubstantivePerson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Klasa pobiera loginy osób merytorycznych i zapisuje je w zmiennej osoba_merytoryczna_logi
 */
public class GetSubstantivePersons
{
	public static Logger log = Logger.getLogger(GetSubstantivePersons.class);

	/**
	 * The process id, activity id and workflow transaction arrive in the_value of the three
	 * parameters. The transaction is used only for reading and writing the context maps.
	 */
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) throws Exception
	{
		String processId = (String) s_processid.the_value;
		String activityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		
		log.info("GetSubstantivePersons - processid: " + processId + ", activityid: " + activityId);
		
		Map<String, Object> activityContextMap = null;
		Map<String, Object> processContextMap = null;
		// Stays empty unless the catch runs, which is the only case that adds a process comment.
		String commentText = "";
		
		try
		{
			log.debug("Pobieranie map kontekstowych zadania i procesu.");
			
			activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
			processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
			
			if(activityContextMap != null && activityContextMap.size() > 0 && 
					processContextMap != null && processContextMap.size() > 0)
			{
				log.debug("Pobranie zmiennych: symbol_spolki, sciezka_akceptacjidzial.");
				
				String companySymbol = (String) processContextMap.get("symbol_spolki");
				String department = (String) processContextMap.get("sciezka_akceptacjidzial");
				
				// Both variables must be non-blank; otherwise no variable changes and the
				// unchanged maps are still saved.
				if(!StringUtils.isBlank(companySymbol) && !StringUtils.isBlank(department))
				{
					log.debug("Pobranie zmiennych powiodło się: symbol_spolki="+companySymbol+", sciezka_akceptacjidzial="+department);
					
					//przygotowanie filtrów
					Map<String, String> criteria = new HashMap<String, String>();
					// An empty query parameter is sent together with the two filter values.
					criteria.put("GetDataChooserContentServlet_parameter_query", "");
					criteria.put("symbol_spolki", companySymbol);
					criteria.put("sciezka_akceptacjidzial", department);
					
					//pobranie danych z DBR
					SubstantivePerson sp = new SubstantivePerson();
					// Start 0 and limit Integer.MAX_VALUE request every row in one call, sorted
					// ascending by waluta; the empty map is passed as the page properties.
					log.debug("Pobranie danych z DC Osoba merytoryczna.");
					
					//int start, int limit, String sort, String dir, 
					//Map<String, String> criteriaForZeroChoser,Map<String, String> vPageProperties
					List<Map<String, String>> substantivePersons = sp.getDataChooserResult(
							0, Integer.MAX_VALUE, "waluta", "ASC", criteria, new HashMap<String, String>());
					
					log.debug("Pobranie danych powiodło się, ilość wyników: " + substantivePersons.size());
					
					log.debug("Tworzenie zmiennej procesu osoba_merytoryczna_logi.");
					//budowanie zmiennej procesu osoba_merytoryczna_logi (String loginow podzielony ;)
					StringBuilder substantivePersonsToSet = new StringBuilder();
					// Example: rows with logins x and y give "x;y", and no rows give an empty
					// string. A row without osoba_merytoryczna_login appends the text null, since
					// StringBuilder writes null references that way.
					for(Map<String, String> substantivePerson : substantivePersons)
					{
						if(substantivePersonsToSet.length() > 0)
							substantivePersonsToSet.append(";");
						
						substantivePersonsToSet.append(substantivePerson.get("osoba_merytoryczna_login"));
					}
					log.debug("Tworzenie zmiennej powiodło się: " +
							"osoba_merytoryczna_logi="+substantivePersonsToSet.toString());
					
					//ustawianie zmiennych
					log.debug("Ustawienie zmiennych zadania i procesu.");
					
					// The list goes into both maps, and osoba_merytoryczna is then cleared in both
					// each time the list is rebuilt.
					activityContextMap.put("osoba_merytoryczna_logi", substantivePersonsToSet.toString());
					processContextMap.put("osoba_merytoryczna_logi", substantivePersonsToSet.toString());
					//czyszczenie zmiennej procesu osoba merytoryczna
					activityContextMap.put("osoba_merytoryczna", "");
					processContextMap.put("osoba_merytoryczna", "");
					
					log.debug("Ustawienie powiodło się.");
				}
				else
				{
					log.error("Problem z pobraniem zmiennych null/empty.");
				}
			}
			else
			{
				log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
			}
		}
		catch(Exception e)
		{
			// Any exception above, including one from the data chooser, lands here; the maps keep
			// whatever was put before it.
			commentText = "Wystąpił błąd podczas pobierania wykonawców zadania. " +
					"Skontaktuj się z administratorem w celu rozwiązania problemu.";
			log.error(e.getMessage(), e);
		}
		finally
		{
			// addComment failures are only logged, so the maps are still written back below.
			if(!StringUtils.isBlank(commentText))
			{
				try
				{
					ClientUtils.addComment(processId, activityId, commentText);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
			
			log.debug("Zapis mapy kontekstowej zadania i procesu.");
			
			//zapisywanie kontekstow
			try
			{
				// The maps are saved even after an exception. Save errors are logged and
				// rethrown to the caller.
				SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
				SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
				throw e;
			}
			
			log.debug("Zapis mapy kontenkstowej powiódł się.");
		}
	}
}
