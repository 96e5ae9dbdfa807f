package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.documents.DocumentEvent;

/**
 * An action of a document class, run on an event of one of its documents.
 */
public interface DocumentEventHandler {

	void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception;
}
