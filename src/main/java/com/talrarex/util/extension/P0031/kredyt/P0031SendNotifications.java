/*
 * Sends end-of-process e-mails for a credit request and records the outcome in the process. It
 * reads the recipients and the dzialanie decision from the process context and picks the
 * acceptance or rejection template. It then loads the template into a NotificationManager and
 * sends to the applicant and, when set, to the collections employee and manager. dzialanie is
 * overwritten with "ok" or "blad", the context is saved, and any problem becomes an "admin"
 * process comment.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.NotificationManager;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031SendNotifications {
	public static Logger log = Logger.getLogger(P0031SendNotifications.class);
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId){
		log.trace("*************** kredyt.P0031SendNotifications *****************");
		SharkTransaction t = (SharkTransaction)trans.the_value;
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		String sError = null;
		try{
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]",""); 	
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]",""); 
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t,ea,sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
			String sOdbiorca = (String) processContextMap.get("idPracownika");
			String dzialanie = (String) processContextMap.get("dzialanie");
			/* Zdefiniowanie treści maila */
			String sTemplateName = "";
			// Only the value "potwierdz" selects the acceptance template; any other value sends
			// the rejection template.
			if(dzialanie.equals("potwierdz"))
				sTemplateName = "kredytAkceptacja.htm";
			else 
				sTemplateName = "kredytOdrzucenie.htm";
			/* Utworzenie powiadomienia */
			NotificationManager nmNotification = new NotificationManager(t, sProcessId, sActivityId);
			/* Przesłanie szablonu powiadomienia */
			int iError = nmNotification.setMailTemplate(sTemplateName, true);
			// A non-zero code from setMailTemplate means nothing is sent at all. dzialanie becomes
			// "blad", and the template error is recorded.
			if(iError==0){
				/* Przesłanie powiadomienia */
				iError = nmNotification.sendNotification(sOdbiorca, "Powiadomienie o zakończeniu procesu");
				
				String sOdbiorca2 = (String) processContextMap.get("pracownikWindykacji");
				int iError2 = 0;
				int iError3 = 0;
				// An empty login skips this recipient and leaves its code at 0, so it cannot cause
				// a failure.
				if(sOdbiorca2.compareTo("")!=0)
					iError2 = nmNotification.sendNotification(sOdbiorca2, "Powiadomienie Pracownika Windykacji o zakończeniu procesu");
				
				String sOdbiorca3 = (String) processContextMap.get("kierownikWindykacji");
				if(sOdbiorca3.compareTo("")!=0)
					iError3 = nmNotification.sendNotification(sOdbiorca3, "Powiadomienie Kierownika Windykacji o zakończeniu procesu");		
				
				// All three codes must be 0 for "ok". Otherwise, the message names each recipient
				// who got no mail. For example, if only the applicant's send fails, the message
				// gets one sentence naming the applicant.
				if(iError==0 && iError2==0 && iError3==0)
					processContextMap.put("dzialanie", "ok");
				else{
					processContextMap.put("dzialanie", "blad");
					sError = "Wystąpił problem podczas wysyłania powiadomienia e-mail. Powiadomienie nie zostało wysłane.";
					if(iError != 0)
						sError += " Składający wniosek ("+sOdbiorca+") nie otrzymał maila.";
					if(iError2 != 0)
						sError += " Pracownik Windykacji ("+sOdbiorca2+") nie otrzymał maila.";
					if(iError3 != 0)
						sError += " Kierownik windykacji ("+sOdbiorca3+") nie otrzymał maila.";
				}
			}
			else{
				processContextMap.put("dzialanie", "blad");
				sError = "Wystąpił problem podczas wczytywania szablony powiadomienia. Powiadomienie nie zostało wysłane.";
			}
			// The context is saved on both the success and the failure path, so the next workflow
			// step can branch on "ok" or "blad".
			wfProcess.set_process_context(t, processContextMap);
		}
		catch(Exception e){
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(),e);
		}
		finally{
			// The comment is written both when sending fails and when an exception occurs. An
			// exception replaces any send-failure message set earlier.
			if(sError!=null){
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime); 
				dbm.addComments(ctComment);		
			}
		}
		log.trace("*************** kredyt.P0031SendNotifications finished ********");
	}
}
