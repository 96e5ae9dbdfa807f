/*
 * Finds every document the document finder reports as expired and, for each one, logs its id and
 * file name and asks the document class action service to run archive actions with the
 * DOCUMENT_EXPIRED event type. All the work happens in one call to test(), and nothing is kept
 * between calls.
 */
package com.talrarex.util.documents;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentExpirationUtils {
    
    private final static Logger log = LoggerFactory.getLogger(DocumentExpirationUtils.class);
    
    public void test() {
        DocumentClassActionService documentClassActionService = ServiceFactory.getDocumentClassActionService();
        
        DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> expiredDocuments = documentFinder.findExpiredDocuments();
        
        // The empty check only skips the count log line, because an empty list would run no
        // actions anyway.
        if (!expiredDocuments.isEmpty()) {
            log.debug("Found {} expired documents", expiredDocuments.size());
            for (WfDocument document : expiredDocuments) {
                log.debug("Document [id={}, filename={}] is expired", document.getId(), document.getFile().getFileName());
                documentClassActionService.executeArchiveActions(document, DocumentEventTypes.DOCUMENT_EXPIRED);
            }
        }
    }
    
}
