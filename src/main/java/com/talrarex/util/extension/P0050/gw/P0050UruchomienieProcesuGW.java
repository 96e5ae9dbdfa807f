/*
 * Initializes a newly started GW process. It assigns an order number and, when the process was
 * started directly rather than from a C card, records the initiator as the marketing user along
 * with their real name, then saves the context. Every exception is caught and logged, so a failure
 * does not stop the caller but leaves the context unsaved.
 */
package com.talrarex.util.extension.P0050.gw;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomienieProcesuGW {
	
	public static Logger log = Logger.getLogger(P0050UruchomienieProcesuGW.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) 
	{
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		try {
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			setNrZlecenia(processContextMap);
			
			// Pusty marketing login oznacza start procesu w marketingu, a nie z karty C
			String sMarketingLogin = (String)processContextMap.get("marketing_login");
			
			// A null marketing_login makes equals throw; the catch logs it, and the new order
			// number is not stored.
			if (sMarketingLogin.equals("")) {
				log.debug("proces uruchomiony niezaleznie od karty C (start w marketingu)");
				String sInitiator = (String)processContextMap.get("Initiator");
				String sMarketing = P0050Tools.getRealNameForUserId(sInitiator);
				processContextMap.put("marketing_login", sInitiator);
				processContextMap.put("marketing_nazwisko", sMarketing);
			}
			else {
				log.debug("proces uruchomiony z karty C");
			}
			processService.setProcessContext(sProcessId, processContextMap);
		}
		catch (Exception e) {log.error(e.getMessage(), e);}
	}
	
	/**
	 * Builds the order id as a year prefix plus a generated value. With year Y and generated value
	 * N, generateNextValue receives "Y_" and 5, and numer_zlecenia becomes "Y_N".
	 */
	private static void setNrZlecenia(Map<String, Object> processContextMap) {
		
		String sRok = P0050Tools.getCurrentDate("yyyy");
		
		StringBuffer sb = new StringBuffer();
		sb.append(sRok);
		sb.append("_");
		String sNumer = P0050Tools.generateNextValue(sb.toString(), 5);
		StringBuffer sb2 = new StringBuffer();
		sb2.append(sRok);
		sb2.append("_");
		sb2.append(sNumer);
		String sId = sb2.toString();
		processContextMap.put("numer_zlecenia", sId);
	}
}
