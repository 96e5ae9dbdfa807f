/*
 * Marks the credit request as accepted in the running process. It connects to the engine with the
 * scheduler credentials and finds the current activity and its process. It then sets the status
 * and dzialanie context entries and writes the context back. Any exception is logged and stored as
 * an "admin" comment on the process and activity, not rethrown.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031SendDataToIfs {
	public static Logger log = Logger.getLogger(P0031SendDataToIfs.class);
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId){
		log.trace("*************** kredyt.P0031SendDataToIfs *****************");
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
			// Both entries are saved together by the set_process_context call below. If any step
			// before it throws, neither value reaches the process.
			processContextMap.put("status", "Wniosek przyjęty");
			processContextMap.put("dzialanie", "zaakceptowany");
			wfProcess.set_process_context(t, processContextMap);
		}
		catch(Exception e){
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(),e);
		}
		finally{
			// sError is set only in the catch block, so a comment is written only when the update
			// failed.
			if(sError!=null){
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime); 
				dbm.addComments(ctComment);		
			}
		}
		log.trace("*************** kredyt.P0031SendDataToIfs finished ********");
	}
}
