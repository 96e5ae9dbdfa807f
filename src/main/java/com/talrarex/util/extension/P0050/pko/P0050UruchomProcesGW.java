/*
 * Starts a follow-up workflow process from the context of the current one. It copies selected
 * variables through a fixed name table, adds the marketing user, creates the process, and hands
 * attachment groups from the source process to the new process's first open activity. It then
 * marks the source card AKTUALNA and, for a card update, changes the statuses of the referenced C
 * and D cards. The static polaPrzypisanie table is filled once when the class loads and is only
 * read by execute. The source context is read once at the start and written back once at the end.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomProcesGW {	

	public static Logger log = Logger.getLogger(P0050UruchomProcesGW.class);
	
	// mapowanie pól
	public static Map<String,String> polaPrzypisanie  = new HashMap<String,String>();
	
	/**
	 * Each key is the variable name set in the new process, and each value is the variable read
	 * from the source context. For example, the new "aktualizacja" is filled from the source
	 * "numer_zlecenia", and "informacje_dodatkowe" from "szczegoly_pakowania1".
	 */
	static
	{
		polaPrzypisanie.put("zaklad_produkcyjny", "zaklad_produkcyjny");
		polaPrzypisanie.put("pelna_nazwa_technologiczna_produktu", "pelna_nazwa_technologiczna_produktu");
	    polaPrzypisanie.put("pelna_nazwa_produktu", "pelna_nazwa_produktu");
	    polaPrzypisanie.put("aktualizacja", "numer_zlecenia");
	    polaPrzypisanie.put("aktualizacja_karty_d", "aktualizacja_karty_d");
	    polaPrzypisanie.put("wybor_karty_kw", "wybor_karty_kw");
	    polaPrzypisanie.put("wybor_karty_kz", "wybor_karty_kz");
	    polaPrzypisanie.put("marka_produktu", "marka_produktu");
	    polaPrzypisanie.put("znake", "znake");
	    // This pair was already put above, and a HashMap keeps one entry per key, so the table
	    // still holds a single wybor_karty_kz entry.
	    polaPrzypisanie.put("wybor_karty_kz","wybor_karty_kz");
	    polaPrzypisanie.put("gramatura", "gramatura");
	    polaPrzypisanie.put("typ_produktu", "typ_produktu");
	    polaPrzypisanie.put("klient", "klient");
	    polaPrzypisanie.put("handlowiec", "handlowiec");
	    polaPrzypisanie.put("handlowiec_login", "handlowiec_login");
	    polaPrzypisanie.put("nr_karty_zgloszenia_skladowkod_receptury", "nr_karty_zgloszenia_skladowkod_receptury");
	    polaPrzypisanie.put("kod_receptury", "kod_receptury");
	   
	    polaPrzypisanie.put("termin_przydatnosci_do_spozycia_na_opakowaniu_jednostkowym", "termin_przydatnosci_do_spozycia_na_opakowaniu_jednostkowym");
	    polaPrzypisanie.put("format_daty_na_opakowaniu_jednostkowym", "format_daty_na_opakowaniu_jednostkowym");
	    
	    polaPrzypisanie.put("jezyki", "jezyki");
	    polaPrzypisanie.put("tpdsnoz", "tpdsnoz");
	    polaPrzypisanie.put("format_daty", "format_daty");
	    polaPrzypisanie.put("informacje_dodatkowe", "szczegoly_pakowania1");
	    polaPrzypisanie.put("sztuk_w_kartonie", "sztuk_w_kartonie");
	    polaPrzypisanie.put("kartonow_na_warstwie", "kartonow_na_warstwie");
	    polaPrzypisanie.put("warstw_na_palecie", "warstw_na_palecie");
	    polaPrzypisanie.put("dodatkowe_informacje", "dodatkowe_informacje");
	    
	    polaPrzypisanie.put("opis_oj", "opis_oj");
	    polaPrzypisanie.put("indeks_oj", "indeks_oj");
	    polaPrzypisanie.put("numer_wedlug_zestawienia_oj", "numer_wedlug_zestawienia_oj");
	    polaPrzypisanie.put("kod_ean_oj", "kod_ean_oj");
	    polaPrzypisanie.put("nazwa_pliku_oj", "nazwa_pliku_oj");
	    polaPrzypisanie.put("wzor_oj", "wzor_oj");
	    polaPrzypisanie.put("stan_magazynowy_oj", "stan_magazynowy_oj");
	    
	    polaPrzypisanie.put("opis_oz", "opis_oz");
	    polaPrzypisanie.put("indeks_oz", "indeks_oz");
	    polaPrzypisanie.put("numer_wedlug_zestawienia_oz", "numer_wedlug_zestawienia_oz");
	    polaPrzypisanie.put("kod_ean_oz", "kod_ean_oz");
	    polaPrzypisanie.put("nazwa_pliku_oz", "nazwa_pliku_oz");
	    polaPrzypisanie.put("wzor_oz", "wzor_oz");
	    polaPrzypisanie.put("wymiar_kartonu_zbiorczego_oz", "wymiar_kartonu_zbiorczego_oz");	   
	    polaPrzypisanie.put("stan_magazynowy_oz", "stan_magazynowy_oz");
	    
	    polaPrzypisanie.put("opis_ez", "opis_ez");
	    polaPrzypisanie.put("indeks_ez", "indeks_ez");
	    polaPrzypisanie.put("numer_wedlug_zestawienia_ez", "numer_wedlug_zestawienia_ez");
	    polaPrzypisanie.put("kod_ean_ez", "kod_ean_ez");
	    polaPrzypisanie.put("nazwa_pliku_ez", "nazwa_pliku_ez");
	    polaPrzypisanie.put("wzor_ez", "wzor_ez");
	    polaPrzypisanie.put("wymiar_etykiety_zbiorczej_ez", "wymiar_etykiety_zbiorczej_ez");
	    polaPrzypisanie.put("stan_magazynowy_ez", "stan_magazynowy_ez");
	    
	    polaPrzypisanie.put("opis_i", "opis_i");
	    polaPrzypisanie.put("indeks_i", "indeks_i");
	    polaPrzypisanie.put("numer_wedlug_zestawienia_i", "numer_wedlug_zestawienia_i");
	    polaPrzypisanie.put("kod_ean_i", "kod_ean_i");
	    polaPrzypisanie.put("nazwa_pliku_i", "nazwa_pliku_i");
	    polaPrzypisanie.put("wzor_i", "wzor_i");
	    polaPrzypisanie.put("wymiar_inne_i", "wymiar_inne_i");
	    polaPrzypisanie.put("stan_magazynowy_i", "stan_magazynowy_i");
	    
	    polaPrzypisanie.put("rodzaj_palety", "rodzaj_palety");
	    
	    polaPrzypisanie.put("kod_polfabrykatu", "kod_polfabrykatu");
	    polaPrzypisanie.put("grupa", "grupa");
	    polaPrzypisanie.put("forma", "forma");
	    polaPrzypisanie.put("indeks_krajowy", "indeks_krajowy");
	    polaPrzypisanie.put("odbiorca", "odbiorca");
	    polaPrzypisanie.put("indeks_eksportowy", "indeks_eksportowy");
	    // This replaces the earlier "tpdsnoz" entry, so the new tpdsnoz is copied from the
	    // collective-packaging expiry term rather than from a source variable named tpdsnoz.
	    polaPrzypisanie.put("tpdsnoz", "termin_przydatnosci_do_spozycia_na_opakowaniu_zbiorczym");
	    // This likewise replaces the earlier "format_daty" entry, so the value comes from the
	    // collective-packaging date format.
	    polaPrzypisanie.put("format_daty", "format_daty_na_opakowaniu_zbiorczym");
	    polaPrzypisanie.put("kompletacja", "kompletacja");
	    polaPrzypisanie.put("status_karty", "status_karty");		
	}
	
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) throws ClassNotFoundException, Exception
	{
		try
		{
			String sProcessId =(String) s_processid.the_value;
			
			ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
	        ProcessService processService = ServiceFactory.getProcessService();
	        // This one map is both the copy source and the map saved back at the end with the
	        // changed status_karty.
	        Map<String, Object> processMapC = processService.getProcessContext(sProcessId);
			
	        definition.setPackageId("millano");
	        definition.setCreator("admin");
	        definition.setCreatorPassword("<password>");
	        definition.setProcessDefId("d");
	        
	        Map<String, Object> variables = new HashMap<String, Object>();
	        // The same realizator_login value is stored as marketing_login, and P0050Tools
	        // resolves it to a display name for marketing_nazwisko.
	        String sRealizator=(String)processMapC.get("realizator_login");
	        String sMarketing=P0050Tools.getRealNameForUserId((String)processMapC.get("realizator_login"));
	
	        for (String varName : polaPrzypisanie.keySet()) 
	        {
	        	// Only non-null source values are copied, so a variable missing from the source
	        	// context stays unset in the new process instead of being passed as null.
	        	if (processMapC.get(polaPrzypisanie.get(varName))!=null)
	        	{
	        		log.debug("Przypisuję do zmiennej "+varName +", wartość "+ processMapC.get(polaPrzypisanie.get(varName)));
	        		variables.put(varName, processMapC.get(polaPrzypisanie.get(varName)));
	        	}
	        }
	        // These are put after the loop, so they would win over any mapped entry of the same
	        // name; the table has no such key.
	        variables.put("marketing_login", sRealizator);
	        variables.put("marketing_nazwisko", sMarketing);
	        
	        definition.setVariables(variables);
	        
	        // createProcess returns the id of the new process, which is used to find its
	        // activities and to attach documents.
	        String sNewProcessId = processService.createProcess(definition);
	        
	        log.debug("Utworzyłem nowy process o id: "+ sNewProcessId);
	        
	        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
	        List<Activity> activityList = activityFinder.findOpenedActivities(sNewProcessId);
	        
	        // Documents are handed over only when the new process already has an open activity,
	        // and the first listed activity receives them. With a null or empty list nothing is
	        // attached and no error is raised.
	        if (activityList!=null)
	        {
		        if (activityList.size()>0)
		        {
			        String sNewActivityId = activityList.get(0).getActivityId();
			        P0050Tools p0050Tools = new P0050Tools();
			        
		
			        log.debug("Przypisuję dokumenty do procesu: "+sNewProcessId+", i zadania "+sNewActivityId);
			        // Each call passes one source document group (C attachments, A, A attachments,
			        // B, B attachments, C) together with the same target group "D - załączniki" in
			        // the new activity, acting as admin.
			        p0050Tools.rewriteDocument(sProcessId,sNewProcessId, sNewActivityId, "admin", "C - załączniki","D - załączniki");
			        p0050Tools.rewriteDocument(sProcessId,sNewProcessId, sNewActivityId, "admin", "A","D - załączniki");
			        p0050Tools.rewriteDocument(sProcessId,sNewProcessId, sNewActivityId, "admin", "A - załączniki","D - załączniki");
			        p0050Tools.rewriteDocument(sProcessId,sNewProcessId, sNewActivityId, "admin", "B", "D - załączniki");
			        p0050Tools.rewriteDocument(sProcessId,sNewProcessId, sNewActivityId, "admin", "B - załączniki","D - załączniki");
			        p0050Tools.rewriteDocument(sProcessId,sNewProcessId, sNewActivityId, "admin", "C","D - załączniki");
		        }
	        }
	        // These are the card numbers of the D and C cards being updated. They are used only in
	        // the card-update branch below.
	        String sAktualizacjaKartyD = (String) processMapC.get("aktualizacja_karty_d");
	        String sAktualizacjaKartyC = (String) processMapC.get("aktualizacja_karty_c");
	        
	        P0050Tools p0050Tools = new P0050Tools();
	        String sRodzajKarty = (String) processMapC.get("rodzaj_karty"); 
	        
	          // The change is stored in the source context and persists only through the
	          // setProcessContext call at the end. If anything fails before that call, the new
	          // process still exists but this status is not saved.
	          processMapC.put("status_karty", "AKTUALNA");
	        
	        
	        // A missing rodzaj_karty makes equals throw a NullPointerException, which the catch
	        // logs and rethrows. For "Aktualizacja karty", the old C card becomes ARCHIWALNA and
	        // the D card becomes W ZMIANIE.
	        if (sRodzajKarty.equals("Aktualizacja karty")) {
	        	  p0050Tools.setStatusCProcessByCardNo(sAktualizacjaKartyC, "ARCHIWALNA");	                             
	        	  p0050Tools.setStatusDProcessByCardNo(sAktualizacjaKartyD, "W ZMIANIE") ;
	      		 }
	        processService.setProcessContext(sProcessId,processMapC);
		}
		catch(Exception ex )
		{
			// The failure is logged and then rethrown so the caller sees it. A process created
			// before the failure is left in place.
			log.error("Utworzenie procesu nie powiodło się");
			log.error(ex.getMessage());
			
			throw ex;
		}
	}
}
