package com.valdador.pwfl.features.documentspreview;

import java.util.List;

/**
 * The documents of one search result, shown in its documents column.
 */
public class DocumentsPreview {

    private final List<DocumentPreview> documents;

    public DocumentsPreview(List<DocumentPreview> documents) {
        this.documents = documents;
    }

    public List<DocumentPreview> getDocuments() {
        return documents;
    }
}
