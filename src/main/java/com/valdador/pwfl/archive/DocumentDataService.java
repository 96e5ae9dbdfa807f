package com.valdador.pwfl.archive;

import com.talrarex.util.DocumentData;

/**
 * Gives archived documents in the older document API.
 */
public interface DocumentDataService {

	DocumentData getDocumentDataByFileId(Long docClassId, Long fileId);

	/**
	 * Fills the document data with the ids and index values of the document.
	 */
	<T extends DocumentData> T fill(T documentData, WfDocument document);
}
