/*
 * For a card-update activity, sets both referenced cards, D and then C, back to AKTUALNA, then
 * writes the activity context back.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZamianaStatusuKarty1 {

	public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);

	public static void execute(AppParameter transaction, AppParameter s_processid, AppParameter s_activityid)
			throws ClassNotFoundException, Exception {
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		P0050Tools p0050Tools = new P0050Tools();
		ActivityService activityService = ServiceFactory.getActivityService();
		// Reads the activity-level context, not the process context, and saves the same map at the
		// end.
		Map<String, Object> mActivMap = activityService.getActivityContext(sProcessId, sActivityId);
		 String sRodzajKarty = (String) mActivMap.get("rodzaj_karty");
	        
	     // A missing rodzaj_karty throws a NullPointerException before the save, and the exception
	     // reaches the caller.
	     if (sRodzajKarty.equals("Aktualizacja karty")) {
			p0050Tools.setStatusDProcessByCardNo((String)mActivMap.get("aktualizacja_karty_d"), "AKTUALNA") ;
			p0050Tools.setStatusCProcessByCardNo( (String) mActivMap.get("aktualizacja_karty_c"), "AKTUALNA");
	     }
	     
		 log.debug("Zapisuję mapę procesu");
		 log.debug("Status karty w mapie to " + mActivMap.get("status_karty"));
		 // The map is not modified in this method, so the save writes back the values that were
		 // read.
		 activityService.setActivityContext(sProcessId, sActivityId, mActivMap);
		 log.debug("Zapis powiód si");


	}
}
