/*
 * Workflow tool step that stores a client id in a process's context: it loads the context map for
 * the given process id, puts the result of Tools.getClientIdByUser under "id_klienta", and writes
 * the whole map back.
 */
package com.valdador.util.extension.P0066.dokumentacjaKadrowa;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class RozpoczecieProcesu {
	public static Logger log = Logger.getLogger(RozpoczecieProcesu.class);
	
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) {
		log.debug("****** RozpoczecieProcesu void execute ******");
		
		//get processId
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;
        
        ProcessService processService = ServiceFactory.getProcessService();
        
        // The put below only changes this map object; the setProcessContext call after it is what
        // hands the map back to the process service.
        Map<String,Object> mProcessMap = processService.getProcessContext(sProcessId);
        
        mProcessMap.put("id_klienta", Tools.getClientIdByUser(""));
        processService.setProcessContext(sProcessId, mProcessMap);
	}
}
