/*
 * Declares the service for saved document views: lookups by process definition and name, by
 * process definition or by user, add, change, delete by id with or without a user name, and a
 * check of whether the global view settings allow an external preview from a given source.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;

import java.util.List;

public interface DocumentViewsService extends EditableService<DocumentViewsTable, Long> {

	DocumentViewsTable getDocumentView(String processDefId, String documentViewName);

	List<DocumentViewsTable> getDocumentViewsByProcessDefId(String processDefId);
	List<DocumentViewsTable> getDocumentViewsByUsername(String username);

	long addDocumentView(DocumentViewsTable documentView);

	void changeDocumentView(DocumentViewsTable documentView);

	void deleteDocumentViewById(Long id, String username);
	void deleteDocumentViewById(Long id);

	/**
	 * Checks whether the global document view settings allow an external preview
	 * from the given source.
	 */
	public Boolean checkAllowExternalPreviewInGlobalDocumentViewsSettings(String processDefId, String documentViewName,
			DocumentViewDto documentViewDto, com.valdador.pwfl.archive.DocumentViewExternalSource externalSource);
}
