/*
 * Automatic step that sets the process's payment status to a fixed awaiting-payment text. It loads
 * the process context through ProcessService using the id from the second parameter, puts the
 * status under status_platnosci and writes the whole map back. The transaction and activity
 * parameters are not read.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class UstawienieStatusuPlatnosci
{
	
	public static Logger log = Logger.getLogger(UstawienieStatusuPlatnosci.class);
	
	@SuppressWarnings({ "rawtypes", "static-access" })
	public static void execute(AppParameter app_Transaction, AppParameter app_ProceId, AppParameter app_ActivityId)
	{
		log.debug("****** UstawienieStatusuPlatnosci void execute ******");
		String sProcessId = (String) app_ProceId.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		
		@SuppressWarnings("unchecked")
		Map<String,Object> mActivityMap = processService.getProcessContext(sProcessId);
		
		mActivityMap.put("status_platnosci", "oczekująca na płatność");
		
		processService.setProcessContext(sProcessId, mActivityMap);
	}
}
