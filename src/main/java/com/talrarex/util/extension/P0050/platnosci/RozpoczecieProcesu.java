/*
 * Copies the full name of the user who ordered the payment into the process context. It reads the
 * context through the Shark transaction, looks up the user named by zlecajacy_platnosc_login,
 * stores that user's full name in zlecajacy_platnosc and writes the map back in the same
 * transaction.
 */
package com.talrarex.util.extension.P0050.platnosci;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.P0050.faktury.StartProces;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RozpoczecieProcesu {

	/**
	 * The logger is named after StartProces, so this class's entries appear under that logger's
	 * name.
	 */
	public static Logger log = Logger.getLogger(StartProces.class);
	public static String commentForRepeatBarcode = "Dla tego numeru barcode został już wcześniej dodany document w systemie PlusWorkflow, dla identfikatora procesu: ";
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId)
	{
		log.debug("****** StartProces void execute ******");
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		Map<String, Object> mProcessMap = null;

		try {
			mProcessMap = SharkClientFunctions.getProcessContextMap(st, sProcessId);

			String sZlecajacyLogin = (String) mProcessMap.get("zlecajacy_platnosc_login");
			
			UserService userService = ServiceFactory.getUserService();
			User user = userService.getUser(sZlecajacyLogin);
			
			mProcessMap.put("zlecajacy_platnosc", user.getFullName());
			
			// The whole map is written back, not just the one changed key.
			SharkClientFunctions.setProcessContextMap(st, sProcessId, mProcessMap);
			
		} catch (Exception ex) {
			log.error("Nie powiodło się wykonanie zadania automatycznego start process", ex);
			// Any failure is logged with its stack trace and wrapped in a RuntimeException, so the
			// step does not return normally. If the failure happens before the final write, the
			// new name is not stored.
			throw new RuntimeException(ex);
		}
	}
}
