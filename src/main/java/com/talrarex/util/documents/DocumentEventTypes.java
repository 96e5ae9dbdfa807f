package com.talrarex.util.documents;

/**
 * The events of a document for which a document class runs its actions.
 */
public enum DocumentEventTypes {
	NEW_DOCUMENT_IN_ARCHIVE, NEW_DOCUMENT_IN_PROCESS, CHANGE_PROCESS_DATA, DELETE_DOCUMENT_FROM_ARCHIVE,
	DELETE_DOCUMENT_FROM_PROCESS, DOCUMENT_EXPIRED, ADD_DOCUMENT_TO_PROCESS
}
