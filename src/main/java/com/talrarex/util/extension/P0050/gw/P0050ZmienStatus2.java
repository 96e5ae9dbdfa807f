/*
 * Sets both the linked D card and the C card to current, using card numbers taken from the
 * activity context.
 */
package com.talrarex.util.extension.P0050.gw;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZmienStatus2 {
	
	public static Logger log = Logger.getLogger(com.talrarex.util.extension.P0050.pko.P0050ZapisDanychKlienta.class);
	
	/**
	 * Parameters arrive as transaction, process id, activity id, and any exception from the status
	 * setters propagates to the caller.
	 */
	public static void execute(AppParameter transaction, AppParameter s_processid, AppParameter s_activityid)
			throws ClassNotFoundException, Exception {

		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;

		P0050Tools p0050Tools = new P0050Tools();
		
		ActivityService activityService = ServiceFactory.getActivityService();
		// The activity context is only read here: status_karty is left unchanged and nothing is
		// written back, unlike in P0050ZmienStatus.
		Map<String, Object> mActivMap = activityService.getActivityContext(sProcessId, sActivityId);
		p0050Tools.setStatusDProcessByCardNo((String)mActivMap.get("aktualizacja_karty_d"), "AKTUALNA");
		p0050Tools.setStatusCProcessByCardNo((String)mActivMap.get("aktualizacja"), "AKTUALNA");
	}
}
