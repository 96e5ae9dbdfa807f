/*
 * Holds the optional preview and attach data for the extra documents column of one search result.
 * Instances live as the parameter of the variable named DOCUMENT_COLUMN_VAR_NAME.
 */
package com.valdador.pwfl.features.documents;

import com.valdador.pwfl.features.documentsattach.DocumentsAttach;
import com.valdador.pwfl.features.documentspreview.DocumentsPreview;

import java.util.Optional;

public class DocumentsColumn {
	public static final String DOCUMENT_COLUMN_VAR_NAME = "documentExtraColumn";

	public Optional<DocumentsPreview> getPreview() {
		return preview;
	}

	public void setPreview(Optional<DocumentsPreview> preview) {
		this.preview = preview;
	}

	public Optional<DocumentsAttach> getAttach() {
		return attach;
	}

	public void setAttach(Optional<DocumentsAttach> attach) {
		this.attach = attach;
	}

	/**
	 * Both start empty, so a column that nothing filled reports neither feature.
	 */
	private Optional<DocumentsPreview> preview = Optional.empty();
	private Optional<DocumentsAttach> attach = Optional.empty();
}
