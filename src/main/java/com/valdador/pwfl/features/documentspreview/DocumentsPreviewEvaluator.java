/*
 * Fills each search result's documents column with a preview of the files that belong to the
 * result's process or activity. For every result, DocumentsColumnResolver supplies or creates the
 * column variable at the form's position. Its parameter is treated as a DocumentsColumn and given
 * a DocumentsPreview. That preview is built from files found through the shared FileFinder, each
 * wrapped in a DocumentPreview with a translated class name. The results are changed in place and
 * nothing is returned.
 */
package com.valdador.pwfl.features.documentspreview;

import com.google.common.collect.Lists;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.features.documents.DocumentsColumn;
import com.valdador.pwfl.features.documents.DocumentsColumnResolver;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class DocumentsPreviewEvaluator {

    /**
     * Obtained once when the class loads and shared by all instances.
     */
    private static final FileFinder fileFinder = FinderFactory.getFileFinder();
    private AdvanceVariableForm variableForm;
    private List<AdvanceSearchResult> searchResults;

    public DocumentsPreviewEvaluator(final AdvanceVariableForm variableForm, final List<AdvanceSearchResult> searchResults) {
        this.variableForm = variableForm;
        this.searchResults = searchResults;
    }

    /**
     * Every result uses the form's same position, so the column lands in the same place in each
     * row; each result costs one file lookup plus one translation lookup per file.
     */
    public void addDocumentsPreviewToSearchResults() {
        searchResults.forEach(result -> {
            String position = variableForm.getPosition();
            String processId = result.getProcessId();
            String activityId = result.getActivityId();
            AdvanceVariable variable = DocumentsColumnResolver.createVariableIfNotExists(result, position);
            addPreviewDocument(variable, result, processId, activityId);
        });
    }

    private void addPreviewDocument(final AdvanceVariable variable, final AdvanceSearchResult searchResult, final String processId,
                                    final String activityId) {
        // The cast requires that the variable's parameter is a DocumentsColumn, otherwise a
        // ClassCastException stops the loop.
        DocumentsColumn documentsColumn = (DocumentsColumn) variable.getParameter();
        Optional<DocumentsPreview> documentsPreview = createDocumentsPreview(searchResult, processId, activityId);
        documentsColumn.setPreview(documentsPreview);
    }

    private Optional<DocumentsPreview> createDocumentsPreview(final AdvanceSearchResult searchResult, final String processId,
                                                              final String activityId) {
        // Information links are enabled only for results whose search link contains
        // "ProcesActivity.do", and the flag applies to every document of that result.
        boolean attachInformation = searchResult.getSearchLink().contains("ProcesActivity.do");
        List<DocumentPreview> documents = getDocuments(processId, activityId, attachInformation);
        DocumentsPreview documentsPreview = new DocumentsPreview(documents);

        // The preview is always newly constructed, so the Optional is always present, even when
        // the document list is empty.
        return Optional.ofNullable(documentsPreview);
    }

    private List<DocumentPreview> getDocuments(final String processId, final String activityId, final boolean attachInformation) {
        List<DocumentPreview> documentsDto = Lists.newArrayList();
        List<WfFile> files = findFiles(processId, activityId);
        // Fetched once per result and reused for all of its files.
        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        files.forEach(file -> {
            String translatedDocClass = documentClassService
                    .getDocumentClassTranslation(file.getDocumentClass().getId(), TranslatedFieldType.NAME);
            DocumentPreview documentPreview = new DocumentPreview(file, processId, activityId, attachInformation, translatedDocClass);
            documentsDto.add(documentPreview);
        });

        return documentsDto;
    }

    private List<WfFile> findFiles(final String processId, final String activityId) {
        List<WfFile> files = Lists.newArrayList();
        // A null, empty or whitespace-only activity id selects process-level documents; any other
        // value narrows the lookup to that activity within the process.
        if (StringUtils.isBlank(activityId)) {
            files = fileFinder.getDocumentsFromProcess(processId, "documentClass");
        } else {
            files = fileFinder.getDocumentsFromActivity(processId, activityId, "documentClass");
        }
        return files;
    }
}
