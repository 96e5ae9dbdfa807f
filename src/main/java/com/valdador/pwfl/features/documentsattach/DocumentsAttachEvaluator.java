/*
 * Adds attach data to every search result when the user may upload documents from processes. The
 * right is checked once per call through the document class service. If the user has any document
 * class for the process source, each result gets or creates its documents-column variable at the
 * form's position. That variable then receives a DocumentsAttach built from the result's own
 * process and activity ids. With no such class, no result is changed.
 */
package com.valdador.pwfl.features.documentsattach;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.features.documents.DocumentsColumn;
import com.valdador.pwfl.features.documents.DocumentsColumnResolver;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Optional;

public class DocumentsAttachEvaluator {
	private static final DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

	private List<AdvanceSearchResult> searchResults;
	private AdvanceVariableForm variableForm;
	private String username;

	public DocumentsAttachEvaluator(AdvanceVariableForm variableForm, List<AdvanceSearchResult> searchResults,
			String username) {
		this.variableForm = variableForm;
		this.searchResults = searchResults;
		this.username = username;
	}

	public void addDocumentAttachToSearchResults() {
		if (hasAnyReleaseRight()) {
			searchResults.forEach(result -> {
				final String position = variableForm.getPosition();
				final String processId = result.getProcessId();
				final String activityId = result.getActivityId();

				AdvanceVariable variable = DocumentsColumnResolver.createVariableIfNotExists(result, position);
				addAttachDocument(variable, processId, activityId);
			});
		}
	}

	private void addAttachDocument(AdvanceVariable variable, String processId, String activityId) {
		// The cast relies on the variable's parameter being a DocumentsColumn, which holds for
		// variables the resolver creates. Any earlier attach on the column is replaced.
		final DocumentsColumn documentsColumn = (DocumentsColumn) variable.getParameter();
		final Optional<DocumentsAttach> documentsAttach = createDocumentsAttach(processId, activityId);

		documentsColumn.setAttach(documentsAttach);
	}

	private Optional<DocumentsAttach> createDocumentsAttach(String processId, String activityId) {
		// The wrapped object is newly constructed, so this Optional is always present.
		return Optional.ofNullable(new DocumentsAttach(processId, activityId));
	}

	private boolean hasAnyReleaseRight() {
		return !documentClassService.getDocumentClassesForUser(username, DocumentUploadSource.PROCESS).isEmpty();
	}

}
