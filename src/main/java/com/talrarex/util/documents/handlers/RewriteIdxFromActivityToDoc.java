/*
 * Copies process variables into a stored document's indexes: handleEvent reads the context of the
 * process given by processId, turns the action's second value into a map from index id to variable
 * name, loads the document by the event's ids and sets each mapped index before saving the
 * document once.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Map;

/**
 * Copies the values of the process variables that the action's mapping (its second value,
 * "indexId=variable&...") names into the document's indexes.
 */
public class RewriteIdxFromActivityToDoc implements DocumentEventHandler {

	private final String processId;
	private final DocumentClassAction at;

	public RewriteIdxFromActivityToDoc(String activityId, String processId, DocumentClassAction at) {
		this.processId = processId;
		this.at = at;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception {
		Map<String, Object> context = SharkFunctions.getWfProcess(st, processId).process_context(st);
		Map<String, String> mapping = CoreTools.getReverseMappingForAction(at.getValue2());
		DocumentService documentService = ServiceFactory.getDocumentService();
		// The event's document supplies only the ids; the indexes are set on the document fetched
		// from the document service.
		WfDocument document = documentService.getDocument(de.getDocument().getLDocumentId(), de.getDocument().getLDocClassId());
		for (IndexInfo index : document.getIndexes()) {
			String variable = mapping.get(String.valueOf(index.getId()));
			// A variable absent from the context leaves its index as it was, while one present
			// with a null value writes null.
			if (variable != null && context.containsKey(variable)) {
				index.setValue(context.get(variable));
			}
		}
		documentService.updateDocument(document);
	}
}
