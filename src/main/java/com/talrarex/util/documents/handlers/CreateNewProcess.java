package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.util.SharkUtils;

import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Starts a process of the action's definition (its value) for the document: the variables that
 * the action's mapping (its second value, "indexId=variable&...") names take the document's index
 * values, and the document is attached to the new process.
 */
public class CreateNewProcess implements DocumentEventHandler {

	private final DocumentClassAction at;

	public CreateNewProcess(DocumentClassAction at) {
		this.at = at;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
		WfProcess process = SharkUtils.createSharkConnection("admin").createProcess(st,
				XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(at.getValue()), at.getValue());
		RewriteIdxFormDocToActivity.copyIndexesToProcess(st, process, at, de);
		process.start(st);
		new AddDocToProcess(at).handleEvent(st, de, process);
	}
}
