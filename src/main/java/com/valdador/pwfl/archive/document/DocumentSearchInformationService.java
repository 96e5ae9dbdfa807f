package com.valdador.pwfl.archive.document;

import com.valdador.pwfl.archive.document.dto.DocumentData;
import com.valdador.pwfl.archive.document.dto.ExtendedDocumentData;

/**
 * The operations that DocumentSearchInformationServiceImpl offers: a document's data, and with its
 * file and versions.
 */
public interface DocumentSearchInformationService {

    DocumentData getDocumentData(Long documentClassId, Long documentId);

    ExtendedDocumentData getExtendedDocumentData(Long documentClassId, Long documentId, Long fileId);
}
