package com.talrarex.util.documents;

import com.talrarex.util.DocumentData;

/**
 * An event of an archived document: the document and what happened to it.
 */
public class DocumentEvent {

	private final DocumentData document;
	private final DocumentEventTypes type;

	public DocumentEvent(DocumentData document, DocumentEventTypes type) {
		this.document = document;
		this.type = type;
	}

	public DocumentData getDocument() {
		return document;
	}

	public DocumentEventTypes getType() {
		return type;
	}
}
