/*
 * Cancels a card in the workflow: it reads the activity context of the given process and activity,
 * and when the card kind is "Aktualizacja karty" it sets the C and D cards named in that context
 * back to "AKTUALNA" through P0050Tools. It then marks this card's status_karty as "ANULOWANA" and
 * writes the whole context back.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050AnulujProces {
  public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);
  public static void execute(AppParameter transaction, AppParameter  s_activityid, AppParameter  s_processid)
  	throws ClassNotFoundException,  Exception 
  	{
  		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		
	  	ServiceFactory.getProcessService();
		ActivityService activityService = ServiceFactory.getActivityService();
	
		Map<String, Object> mActivMap = activityService.getActivityContext(sProcessId, sActivityId);
		String sAktualizacjaKartyD = (String)mActivMap.get("aktualizacja_karty_d");
		String sAktualizacjaKartyC = (String)mActivMap.get("aktualizacja_karty_c");
		String sRodzajKarty = (String)mActivMap.get("rodzaj_karty");
		
		// rodzaj_karty must be present in the context; a missing value throws NullPointerException
		// before any card status is changed.
		if (sRodzajKarty.equals("Aktualizacja karty")) {
			P0050Tools p0050Tools = new P0050Tools();
			p0050Tools.setStatusCProcessByCardNo(sAktualizacjaKartyC, "AKTUALNA");
			p0050Tools.setStatusDProcessByCardNo(sAktualizacjaKartyD, "AKTUALNA");
		}
		
		mActivMap.put("status_karty", "ANULOWANA");
		activityService.setActivityContext(sProcessId, sActivityId, mActivMap);
  		
  }
  
  
  
}
