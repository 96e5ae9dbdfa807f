/*
 * Adds HR identifiers to the leave process context for the supervisor and, if one was chosen, for
 * the substitute person. Each identifier is looked up from the user's login through
 * P0056Tools.getUserHrIp, and the context is then saved.
 */
package com.talrarex.util.extension.P0056.urlop;

import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0056GetAdditionalData {
	
	public static Logger log = Logger.getLogger(P0056GetAdditionalData.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)throws ClassNotFoundException, Exception 
	{
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		ProcessService ps = ServiceFactory.getProcessService();
		log.trace("P0056GetAdditionalData - processid: " + sProcessId + ", activityid: " + sActivityId);
		Map<String, Object> processContext = ps.getProcessContext(sProcessId);
		String przelozony_login = (String)processContext.get("przelozony_login");
		// The supervisor lookup runs on every call, whatever the login holds.
		String przelozony_hr_ip = P0056Tools.getUserHrIp(przelozony_login);
		processContext.put("przelozony_hr_ip", przelozony_hr_ip);
		String osoba_zastepujaca_login = (String)processContext.get("osoba_zastepujaca_login");
		// An empty substitute login skips the lookup, leaving any existing osoba_zastepujaca_hr_ip
		// value in place.
		if(osoba_zastepujaca_login.compareTo("") != 0)
		{
			String osoba_zastepujaca_hr_ip = P0056Tools.getUserHrIp(osoba_zastepujaca_login);
			processContext.put("osoba_zastepujaca_hr_ip", osoba_zastepujaca_hr_ip);
		}
		ps.setProcessContext(sProcessId, processContext);
		log.trace("P0056GetAdditionalData finished - processid: " + sProcessId + ", activityid: " + sActivityId);
	}

}
