/*
 * Produces the "KO" card PDF for a process from its process context. The context is loaded,
 * realizator_login is filled from role lists when empty, and a print timestamp data_wydruku is
 * added. The KO template path, the context and two seven-flag lists go to P0050Tools.generatePDF
 * with "C". The timestamp is then removed and the context saved, so only the realizator_login fill
 * is kept.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.extension.P0050.P0050OUData;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050GenerujKartePKO {
	
	public static Logger log = Logger.getLogger(P0050GenerujKartePKO.class);
	
	public static void execute(AppParameter transaction, AppParameter  s_activityid, AppParameter  s_processid, AppParameter  s_docids)
	  	throws ClassNotFoundException,  Exception 
  	{
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		
		Map<String, Object> optionalParameters = new HashMap<String, Object>();
		optionalParameters.put("variablesMarker", "@");
		
		// Seven flags, true at the second, fourth and sixth positions; lWhichHeaders below repeats
		// the same pattern and both lists go to generatePDF.
		List<Boolean> lWhichTables = new ArrayList<Boolean>();
		lWhichTables.add(false);
		lWhichTables.add(true);
		lWhichTables.add(false);
		lWhichTables.add(true);
		lWhichTables.add(false);
		lWhichTables.add(true);
		lWhichTables.add(false);
		
		List<Boolean> lWhichHeaders = new ArrayList<Boolean>();
		lWhichHeaders.add(false);
		lWhichHeaders.add(true);
		lWhichHeaders.add(false);
		lWhichHeaders.add(true);
		lWhichHeaders.add(false);
		lWhichHeaders.add(true);
		lWhichHeaders.add(false);
		
		optionalParameters.put("whichTables", lWhichTables);
		optionalParameters.put("whichHeaders", lWhichHeaders);
		
		ProcessService processService = ServiceFactory.getProcessService();
		
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
		ustawOsobeRozdzielajacaZamowienia(mProcessMap);
		mProcessMap.put("data_wydruku", P0050Tools.getCurrentCalendarDate("yyyy-MM-dd HH:mm:ss"));
		
		log.info("P0050GenerujKartePKO - processid: "+sProcessId+", activityid: "+sActivityId);
		
		DBManagement dbm = new DBManagement();
		DocumentTemplateTable dtt = dbm.getDocumentTemplateByName("KO");
		String sPath = dtt.getTemplatePath();
		
		P0050Tools p0050Tools = new P0050Tools();
		p0050Tools.generatePDF(sActivityId, sProcessId, mProcessMap, sPath, lWhichTables, lWhichHeaders, "C");

		// Removing the timestamp before saving keeps it only in the PDF, not in the stored process
		// context.
		mProcessMap.remove("data_wydruku");
		processService.setProcessContext(sProcessId, mProcessMap);
  	
  }
	
	/**
	 * realizator_login must be non-null. When it is empty it becomes the realizujacy list, a
	 * semicolon, then the rozdzielajacy list; for lists "a;b" and "c" the result is "a;b;c", and
	 * with an empty first list it is just "c".
	 */
	private static void ustawOsobeRozdzielajacaZamowienia(Map<String, Object> contextMap) {
		String sRozdzielajacy = null;
		sRozdzielajacy = (String) contextMap.get("realizator_login");
		
		if (sRozdzielajacy.equals("")) {
			
			String sListaRealizujacy = P0050OUData.getUsersForRole("realizujacy_zamowienie_na_karte_opakowania");
			String sListaRozdzielajacych = P0050OUData.getUsersForRole("rozdzielajacy_zamowienie_na_karte_opakowania");
			
			if (!sListaRealizujacy.equals("")) {
				sListaRealizujacy = sListaRealizujacy.concat(";").concat(sListaRozdzielajacych);
			} 
			else {
				sListaRealizujacy = sListaRozdzielajacych;
			}
			
	
			contextMap.put("realizator_login", sListaRealizujacy);
		}
		
	}
  
}
