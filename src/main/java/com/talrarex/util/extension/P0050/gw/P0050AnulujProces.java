/*
 * Cancels a card. Within one activity's context it marks the card status as cancelled, returns the
 * linked D card and C card to current status, and then writes the context back. The status setters
 * run before the save, so if either of them throws, the cancellation flag is not stored.
 */
package com.talrarex.util.extension.P0050.gw;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * Funkcja ustawia status karty na ANULOWANA i przywraca status AKTUALNA kartom C i D, z których wynika.
 *
 */
public class P0050AnulujProces {
	
	public static Logger log = Logger.getLogger(com.talrarex.util.extension.P0050.pko.P0050ZapisDanychKlienta.class);
	
	public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid)
			throws ClassNotFoundException, Exception {

		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		P0050Tools p0050Tools = new P0050Tools();
		
		ActivityService activityService = ServiceFactory.getActivityService();
		// The D card number comes from aktualizacja_karty_d and the C card number from
		// aktualizacja, both in this same activity context.
		Map<String, Object> mActivMap = activityService.getActivityContext(sProcessId, sActivityId);
		mActivMap.put("status_karty", "ANULOWANA");
		p0050Tools.setStatusDProcessByCardNo((String)mActivMap.get("aktualizacja_karty_d"), "AKTUALNA");
		p0050Tools.setStatusCProcessByCardNo((String)mActivMap.get("aktualizacja"), "AKTUALNA");
		activityService.setActivityContext(sProcessId, sActivityId, mActivMap);
		
	}
}
