/*
 * A workflow tool-agent step that rejects a request. It connects to Shark as the configured
 * scheduler user and reads the process context. It emails the rejection template to the requester
 * and to the employee, and also to the supervisor unless the status is the one tested below. If
 * any send fails, it stores a comment naming the recipients that failed. Finally it sets the
 * status to "Wniosek odrzucony" in both the process context and the activity context. Any
 * exception is logged, and if it happens before the last step, the status is left unchanged.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.NotificationManager;
import com.talrarex.util.extension.P0031.P00031Util;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class odrzucWniosek {
	public static Logger log = Logger.getLogger(odrzucWniosek.class);

	public static void execute(AppParameter trans, AppParameter processId,
			AppParameter activityId){

		log.trace("*************** odrzucWniosek ************");

		try {
			// Pobranie parametrów:
			SharkTransaction t = (SharkTransaction) trans.the_value;
			String sProcessId = (String) processId.the_value;
			String sActivityId = (String) activityId.the_value;

			// Pobieranie danych o sesji oraz wywołaniu toolagenta
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

			// Otwarcie polaczenia ze sharkiem
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			// The context is read from the process that contains the given activity.
			WfProcess wfProcess = currentActivity.container(t);				

			Map<String,Object> processContextMap = SharkFunctions.GetProcessContext(t,wfProcess);

			Runtime r = Runtime.getRuntime(); 
			r.gc();

			String sTemplateName = "rozliczenieZalDelOdrzucenie.htm";
			
			// Wysłanie powiadomienia
			NotificationManager nmNotification;
			nmNotification = new NotificationManager(t, sProcessId, sActivityId);
			nmNotification.setMailTemplate(sTemplateName, true);

			// Each of these context variables must be present. A missing one throws on toString
			// and ends the step before any mail is sent.
			String wnioskujacy = processContextMap.get("wnioskujacy").toString();
			String idpracd = processContextMap.get("idpracd").toString();
			String sOdbiorca = wnioskujacy;
			
			log.debug("Wysylanie powiadomienie do wnioskujacego = ".concat(sOdbiorca));
			
			// A non-zero return code counts as a failed send.
			int iError1 = nmNotification.sendNotification(sOdbiorca, "Powiadomienie o zako\u0144czeniu procesu");
			
			sOdbiorca = idpracd;
			
			log.debug("Wysylanie powiadomienie do pracownika dla kt\u00f3rego jest sk\u0142adany wniosek = ".concat(sOdbiorca));

			int iError2 = nmNotification.sendNotification(sOdbiorca, "Powiadomienie o zako\u0144czeniu procesu");
			
			int iError3 = 0;
			String przelozony = "";
			String status = processContextMap.get("status").toString();			
			
			// When the supervisor mail is skipped, iError3 stays 0 and przelozony stays "", so the
			// supervisor never appears in the failure comment.
			if(status.compareTo("Z\u0142o\u017cony")!=0)
			{
				przelozony = processContextMap.get("przelozony").toString();
				sOdbiorca = przelozony;
				log.debug("Wysylanie powiadomienie do przelozonego = ".concat(sOdbiorca));
				iError3 = nmNotification.sendNotification(sOdbiorca, "Powiadomienie o zako\u0144czeniu procesu");
			}

			// A comment is written when any send fails. It names every recipient whose send failed.
			if (iError1 != 0 || iError2 != 0 || iError3 != 0) {
				// Only the failed recipients are joined and trimmed. For example, with recipients
				// "a", "b" and "c", where only the second and third sends fail, the result is "b
				// c".
				String sNieudane = ((iError1 != 0 ? wnioskujacy + " " : "") + (iError2 != 0 ? idpracd + " " : "") + (iError3 != 0 ? przelozony : "")).trim();
				log.debug("Nie uda\u0142o si\u0119 wys\u0142a\u0107 maila do: ".concat("- ".concat(sNieudane)));
				DBManagement dbm;
				dbm = new DBManagement();
				Date dDate = new Date();
				// The comment's timestamp is the current time in milliseconds since the epoch.
				Long lTime = dDate.getTime(); 
				CommentsTable ctComment = new CommentsTable(sProcessId,sActivityId,"admin","Wyst\u0105pi\u0142 b\u0142\u0105d podczas wysy\u0142ania powiadomienia e-mail do ".concat(sNieudane),lTime);;
				dbm.addComments(ctComment);	
			}

			// The status is written only after all notifications, and it goes to both the process
			// and the activity context.
			processContextMap.put("status","Wniosek odrzucony");
			wfProcess.set_process_context(t,processContextMap);
			P00031Util.setActivityContextMap(t,sProcessId,sActivityId,processContextMap);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		log.trace("*************** odrzucWniosek finished ********");
	}
}
