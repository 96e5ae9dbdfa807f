package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

/**
 * Runs the actions of a document's class on an event of the document.
 */
public interface DocumentClassActionService {

	/** The actions of an event of the document in the archive. */
	void executeArchiveActions(WfDocument document, DocumentEventTypes eventType);

	/** The actions of an event of the document in the process (and its activity). */
	void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId);
}
