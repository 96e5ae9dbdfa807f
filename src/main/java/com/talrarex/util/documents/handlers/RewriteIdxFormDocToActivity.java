package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.Map;

import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Copies the document's index values into the variables of the process that the action's mapping
 * (its second value, "indexId=variable&...") names.
 */
public class RewriteIdxFormDocToActivity implements DocumentEventHandler {

	private final String processId;
	private final DocumentClassAction at;

	public RewriteIdxFormDocToActivity(String activityId, String processId, DocumentClassAction at) {
		this.processId = processId;
		this.at = at;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
		WfProcess process = SharkFunctions.getWfProcess(st, processId);
		copyIndexesToProcess(st, process, at, de);
		CoreTools.SaveVariableValuesToDB(st, null, process, null);
	}

	/** The document's index values into the process variables that the action maps them to. */
	@SuppressWarnings("unchecked")
	static void copyIndexesToProcess(WfActivityTransaction st, WfProcess process, DocumentClassAction at, DocumentEvent de) throws Exception {
		Map<String, Object> context = process.process_context(st);
		Map<String, String> mapping = CoreTools.getReverseMappingForAction(at.getValue2());
		for (IndexData index : de.getDocument().getAlIndecies()) {
			String variable = mapping.get(String.valueOf(index.getId()));
			if (variable != null) {
				context.put(variable, index.getValue());
			}
		}
		process.set_process_context(st, context);
	}
}
