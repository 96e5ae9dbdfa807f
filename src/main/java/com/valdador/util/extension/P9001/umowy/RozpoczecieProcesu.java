/*
 * Workflow tool step that fills client data into a process context: it resolves the client of the
 * user stored under rejestrujacy_umowe_logi, fetches that client's binder label for "UM", and
 * writes both back to the process.
 */
package com.valdador.util.extension.P9001.umowy;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RozpoczecieProcesu {
	
	public static Logger log = Logger.getLogger(RozpoczecieProcesu.class);

	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId){
		log.debug("****** RozpoczecieProcesu void execute ******");
		ProcessService processService = ServiceFactory.getProcessService();
		String sProcessId = (String)processId.the_value;
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
		// Default client id "1", kept when the looked-up client id is empty.
		mProcessMap.put("id_klienta", "1");
		String sRejestrujacyUmoweLogin = (String) mProcessMap.get("rejestrujacy_umowe_logi");
		try {
			String sKlientId = Tools.getClientIdByUser(sRejestrujacyUmoweLogin);
			log.debug("sKlienta: " + sKlientId);
			String sNumerSegregatora = Tools.getBinderLabel(sKlientId, "UM");
			mProcessMap.put("numer_segregatora", sNumerSegregatora );
			if(!sKlientId.isEmpty()) {
				mProcessMap.put("id_klienta", sKlientId);
			}
			// Reached only when both lookups succeed; on any exception the error is logged and the
			// context is not written back.
			processService.setProcessContext(sProcessId, mProcessMap);
		}catch (Exception ex) {
			log.error("Nie powiodło się pobieranie dla userName: " + sRejestrujacyUmoweLogin);
			log.error(ex.getMessage());
		}
	}
}
