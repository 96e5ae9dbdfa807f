/*
 * Writes the given process id and activity id into a Shark process's context, under the variables
 * ProccessId and ActivityId, inside the caller's transaction. The process is looked up through the
 * execution administration. Each variable is written in its own try block, so a failure on the
 * first is logged at info level and does not stop the second. A failure to fetch the process or
 * its context is logged as an error and swallowed, so callers never see an exception.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.shark;

import com.valdador.pwfl.util.SharkUtils;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulationTools {
	private static final Logger log = LoggerFactory.getLogger(SimulationTools.class);

	public void SetAutomaticVariable(SharkTransaction transaction,
			String sProcessId, String sActivityId) {
		WfProcess wfProcess;
		Object value = null;
		try {
			wfProcess = SharkUtils.getExecutionAdministration().getProcess(transaction, sProcessId);

			Map processContextMap = wfProcess.process_context(transaction);
			try{
				String processIdValue = null;
				value = processContextMap.get("ProccessId");
				if (value == null){
					processIdValue = "";
				}
				else{
					processIdValue = (String) value;
				}
				log.info("set processId to:" + sProcessId);
				value = sProcessId;
			   	// The map is emptied first so that set_process_context receives only the
			   	// ProccessId entry, not every context variable read above.
			   	processContextMap.clear();
				processContextMap.put("ProccessId", value);
				wfProcess.set_process_context(transaction, processContextMap);
			}
			catch(Exception e){
				log.info("Zmienna ProccessId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
			}
			try{
				value = processContextMap.get("ActivityId");
				value = sActivityId;
			   	// Cleared again so this second update carries only ActivityId and does not resend
			   	// ProccessId.
			   	processContextMap.clear();
				processContextMap.put("ActivityId", value);
				wfProcess.set_process_context(transaction, processContextMap);
			}
			catch(Exception e){
				log.info("Zmienna ActivityId nie została ustawiona gdyż nie ma jej w definicji procesu.", e);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
