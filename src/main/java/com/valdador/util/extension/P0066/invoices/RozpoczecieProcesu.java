/*
 * Workflow start step that reads four identifiers from the process context, stores in that context
 * whether the run started as MANUAL or AUTO, replaces id_klienta with a value from
 * Tools.getClientIdByUser, and writes the whole map back through the process service.
 */
package com.valdador.util.extension.P0066.invoices;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RozpoczecieProcesu {

	public static Logger log = Logger.getLogger(RozpoczecieProcesu.class);

	/**
	 * The process id and activity id arrive as the values of their AppParameters; transaction is
	 * not read.
	 */
	public static void execute(AppParameter processParam, AppParameter activityParam, AppParameter transaction) {
		log.trace("*****invoices.ProcessStart*****");

		String process_id = (String) processParam.the_value;
		String activity_id = (String) activityParam.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
		activityService.getActivityContext(process_id, activity_id);
		Map<String, Object> processContextMap = processService.getProcessContext(process_id);

		String id_wystawcy = (String) processContextMap.get("id_wystawcy");
		String id_nabywcy = (String) processContextMap.get("id_nabywcy");
		String id_klienta = (String) processContextMap.get("id_klienta");
		String nazwa_klienta = (String) processContextMap.get("nazwa_klienta");

		// MANUAL only when all four fields are empty strings; one non-empty field, e.g. id_klienta
		// "5", gives AUTO.
		if (id_nabywcy.equals("") && id_wystawcy.equals("") && id_klienta.equals("") && nazwa_klienta.equals(""))
			processContextMap.put("uruchomienie", "MANUAL");
		else
			processContextMap.put("uruchomienie", "AUTO");

		// IDENTYFIKACJA KLIENTA PROCESU
		String userName = "";

		String id_klientaPobrane = Tools.getClientIdByUser(userName);
		// Overwrites the incoming id_klienta, after the start mode has already been decided from
		// it.
		processContextMap.put("id_klienta", id_klientaPobrane);

		// Writes the changed map back so uruchomienie and the new id_klienta are saved for the
		// process.
		processService.setProcessContext(process_id, processContextMap);
	}

}
