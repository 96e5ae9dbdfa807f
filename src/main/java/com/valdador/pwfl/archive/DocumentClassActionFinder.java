package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import java.util.List;

/**
 * Finds the actions of a document class.
 */
public interface DocumentClassActionFinder {

	/** The actions of the document class that run on the event, in the order they were added. */
	List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType);
}
