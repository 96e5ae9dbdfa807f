/*
 * Forwards invoice data to the Delta system, driven by the "akcja" value in the process context.
 * For "wyslij_do_systemu_delta" it inserts the invoice header through DeltaSystemIntegration, and
 * a non-null result counts as an error message. On success, or when akcja is already "delta", the
 * invoice status becomes waiting for Delta data. A failure in that part is saved as a process
 * comment and sets akcja to "error" instead of being rethrown; akcja is then written back and the
 * context saved.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.extension.P0056.DeltaSystemIntegration;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0056SendDataToExternalSystem
{
	public static Logger log = Logger.getLogger(P0056SendDataToExternalSystem.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)	throws ClassNotFoundException, Exception 
	{
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		ProcessService ps = ServiceFactory.getProcessService();
		Map<String, Object> processContext = ps.getProcessContext(sProcessId);
		String akcja = (String)processContext.get("akcja");
		log.trace("P0056SendDataToExternalSystem - processid: " + sProcessId + ", activityid: " + sActivityId);
		try
		{
			if(akcja.compareTo("wyslij_do_systemu_delta") == 0)//wysylka do Delty
			{
				String result = DeltaSystemIntegration.insertInvoiceHeaderToDelta(processContext);
				if(result != null)
					throw new Exception(result);
				// Switching to "delta" lets the next check set the waiting status in the same
				// call.
				akcja = "delta";
			}
			if(akcja.compareTo("delta") == 0)
			{
				processContext.put("status_faktury", "Oczekiwanie na dane z systemu Delta");
			}
		}
		catch(Exception e)
		{
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(sProcessId,sActivityId,"admin",e.getMessage(),lTime);
			CommentDAO.addComment(ctComment);
			akcja = "error";
		}
		processContext.put("akcja", akcja);
		ps.setProcessContext(sProcessId, processContext);
		log.trace("P0056SendDataToExternalSystem finished - processid: " + sProcessId + ", activityid: " + sActivityId);
	}
}
