/*
 * Fills the start form of a leave process with the initiator's leave data. It looks up the
 * initiator by the login in "zglaszajacy_wniosek_log", gets a string map of holiday values from
 * UserHolidayService.getUserHoliday and copies matching entries into the context. It then adds the
 * client id and name and saves the context. Any exception is logged and posted as an admin comment
 * on the activity instead of being thrown, so on failure the context is not saved.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RozpoczecieProcesu {
	public static Logger log = Logger.getLogger(RozpoczecieProcesu.class);

	@SuppressWarnings("unchecked")
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) {
		log.debug("****** ZarejestrowanieUmowyWSystemie void execute ******");
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);

		String zglaszajacyWniosekLogin = (String) mProcessMap.get("zglaszajacy_wniosek_log");
		try {
			UserHolidayService userHolidayService = new UserHolidayService(zglaszajacyWniosekLogin);
			Map<String, String> initiatorHolidayData = userHolidayService.getUserHoliday();
			//Przenoszenie wartości z mapy na zmienne procesu
			for (String varName : initiatorHolidayData.keySet()) {
				// Only variables already present in the context with a non-null value are filled;
				// any other key is skipped and only logged.
				if (mProcessMap.get(varName) != null) {
					if (varName.equals("dostepne_dni_urlopu") || varName.equals("dostepne_dni_urlopu_po")) {
						String sValue = initiatorHolidayData.get(varName);
						// The two balance values come as text that may use a comma as the decimal
						// separator, so "12,5" is turned into 12.5 before being stored as a
						// Double.
						Double dValue = Double.valueOf(sValue.replace(",", "."));
						mProcessMap.put(varName, dValue);
					} else {
						mProcessMap.put(varName, initiatorHolidayData.get(varName));
					}
				} else {
					log.debug("Zmienna nie występuje na formularzu");
				}
			}
			
			//Ustawienie nazwy klienta
			log.debug("Pobieram z systemu nazwe klienta");
			String clientId = Tools.getClientIdByUser("");
			String clientName = Tools.getClientNameByClientId(clientId);
			mProcessMap.put("id_klienta", clientId);
			mProcessMap.put("nazwa_firmy_klienta", clientName);
				
			processService.setProcessContext(sProcessId, mProcessMap);
		} catch (Exception ex) {
			log.debug(ex.getMessage(), ex);
			// The exception message is shown on the activity so the failure is visible in the
			// process.
			com.valdador.util.extension.P9001.tools.Tools.addCommentAsAdmin(ex.getMessage(), sActivityId, sProcessId);
		}
	}
}
