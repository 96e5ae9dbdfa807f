/*
 * For a card-update activity whose D and C card numbers pass checkIsCorrectAssgnCard, sets the D
 * card and then the C card to W ZMIANIE, then writes the activity context back.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZmianaStatusuKarty2 {

	public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);

	public static void execute(AppParameter transaction, AppParameter s_processid, AppParameter s_activityid)
			throws ClassNotFoundException, Exception {
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;

		P0050Tools p0050Tools = new P0050Tools();
		ActivityService activityService = ServiceFactory.getActivityService();
		// Uses the activity context, so the card numbers and rodzaj_karty come from this
		// activity's variables.
		Map<String, Object> mActivMap = activityService.getActivityContext(sProcessId, sActivityId);

		String sAktualizacjaKartyD = (String) mActivMap.get("aktualizacja_karty_d");
		String sAktualizacjaKartyC = (String) mActivMap.get("aktualizacja_karty_c");

		String sRodzajKarty = (String) mActivMap.get("rodzaj_karty");
	        
		// Because of the short-circuit, rodzaj_karty is read only after the card check passes. A
		// null value then throws a NullPointerException before anything is saved.
		if (p0050Tools.checkIsCorrectAssgnCard (sAktualizacjaKartyD,  sAktualizacjaKartyC) && sRodzajKarty.equals("Aktualizacja karty"))
	     {   
			// D is changed before C. An exception here reaches the caller, so the C card keeps its
			// status and the context is not saved.
			p0050Tools.setStatusDProcessByCardNo( (String)mActivMap.get("aktualizacja_karty_d"), "W ZMIANIE") ;
			// The C status is looked up by the "aktualizacja_karty_c" variable, as
			// sAktualizacjaKartyC.
			p0050Tools.setStatusCProcessByCardNo( (String)mActivMap.get("aktualizacja_karty_c"), "W ZMIANIE");             
	     }

		 log.debug("Zapisuję mapę procesu");
		 log.debug("Status karty w mapie to " + mActivMap.get("status_karty"));
		 // The map is not modified here, so this writes back the values read above.
		 activityService.setActivityContext(sProcessId, sActivityId, mActivMap);
		 log.debug("Zapis powiód si");

	}
}
