package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

/**
 * The operations that DocumentServiceImpl offers.
 */
public interface DocumentService {

	WfDocument addDocument(DocumentDefinition definition);

	WfDocument getDocument(Long documentId, Long documentClassId);

	void updateDocument(WfDocument document);

	void deleteDocument(WfDocument document);

	void deleteAllDocumentVersions(WfDocument document);

	void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

	/** The same; acceptClosed lets the document be attached to a closed process. */
	void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId, boolean acceptClosed);

	WfDocument getDocument(Long fileId);
}
