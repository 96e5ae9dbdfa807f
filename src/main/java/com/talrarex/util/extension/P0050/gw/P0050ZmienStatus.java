/*
 * Makes a card current. Within one activity's context it sets the card status to current, archives
 * the previous D card and sets the C card to current, then writes the context back. The status
 * changes happen before the save, so an exception from them leaves the status field unsaved.
 */
package com.talrarex.util.extension.P0050.gw;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * Funkcja ustawia status karty na AKTUALNA, poprzedniej karcie D na ARCHIWALNA, a karcie C na AKTUALNA.
 *
 */
public class P0050ZmienStatus {
	
	public static Logger log = Logger.getLogger(com.talrarex.util.extension.P0050.pko.P0050ZapisDanychKlienta.class);
	
	/**
	 * Parameters arrive as transaction, process id, activity id, an order that differs from
	 * P0050AnulujProces.
	 */
	public static void execute(AppParameter transaction, AppParameter s_processid, AppParameter s_activityid)
			throws ClassNotFoundException, Exception {

		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;

		P0050Tools p0050Tools = new P0050Tools();
		
		ActivityService activityService = ServiceFactory.getActivityService();
		// The D and C card numbers are read from this activity's context, not from the process
		// context.
		Map<String, Object> mActivMap = activityService.getActivityContext(sProcessId, sActivityId);
		mActivMap.put("status_karty", "AKTUALNA");
		p0050Tools.setStatusDProcessByCardNo((String)mActivMap.get("aktualizacja_karty_d"), "ARCHIWALNA");
		p0050Tools.setStatusCProcessByCardNo((String)mActivMap.get("aktualizacja"), "AKTUALNA");
		
		log.debug("Zapisuję mapę procesu");
		log.debug("Status karty w mapie to " + mActivMap.get("status_karty"));
		
		activityService.setActivityContext(sProcessId, sActivityId, mActivMap);
		log.debug("Zapis powiód si");
		
	}
}
