/*
 * Runs as the closing automatic workflow step. It loads the process context through Shark and
 * sends an e-mail built from an HTML template to the recipient in variable sporzadzil. It then
 * sets dzialanie to "KONIEC" on success or "PROBLEM" on failure.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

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

public class P0031SendEmailNotification 
{
	public static Logger log = Logger.getLogger(P0031SendEmailNotification.class);
	
	public static void execute(AppParameter trans,AppParameter processId ,AppParameter activityId) 
	{
		log.trace("*************** P0031SendEmailNotification ************");
		// These are declared outside the try so the catch block can still mark the process. They
		// stay null if the failure happens before the context is loaded, and then nothing is
		// written.
		SharkTransaction t = null;
		WfProcess wfProcess = null;
		Map<String,Object> processContextMap = null;
		try
		{
			t = (SharkTransaction)trans.the_value;
			String sProcessId = (String)processId.the_value;
			String sActivityId = (String)activityId.the_value;
			
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);
			
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			wfProcess = currentActivity.container(t);
			processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
			
			Runtime r = Runtime.getRuntime();
			r.gc();
			
			String sOdbiorca = (String) processContextMap.get("sporzadzil");
			
			String sTemplateName = "/zamZakupuPowiadomienieEnd.htm";
			
			NotificationManager nmNotification = new NotificationManager(t,sProcessId,sActivityId);
			
			nmNotification.setMailTemplate(sTemplateName, true);
			
			// Any non-zero return from sendNotification counts as a failure: an admin comment is
			// saved and dzialanie becomes "PROBLEM".
			int iError = nmNotification.sendNotification(sOdbiorca, "Powiadomienie o zakończeniu procesu");
			
			if(iError != 0)
			{
		
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", "Wystąpił błąd podczas wysyłania powiadomienia e-mail", lTime);
				dbm.addComments(ctComment);
				
				processContextMap.put("dzialanie", "PROBLEM");
			}
			else
			{
				processContextMap.put("dzialanie", "KONIEC");
			}
			wfProcess.set_process_context(t, processContextMap);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
			// An exception thrown after the context was read still forces dzialanie to "PROBLEM".
			// The nested try means a second failure while saving is only logged and does not leave
			// execute.
			if(wfProcess != null && processContextMap != null)
			{
				try
				{
					processContextMap.put("dzialanie", "PROBLEM");
					wfProcess.set_process_context(t, processContextMap);
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(),ex);
				}
			}
		}
		
		log.trace("*************** P0031SendEmailNotification finished ********");
	}
}
