/*
 * Declares lookups of document templates by name, by name within a process definition and per
 * process, plus adding and updating them, on top of the generic editable service.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * The document templates of the process definitions.
 */
public interface DocumentTemplateService extends EditableService<DocumentTemplateTable, Long> {

    DocumentTemplateTable getByName(String name, String... joins);

    DocumentTemplateTable getByNameAndProcess(String name, String processDefinitionId, String... joins);

    List<DocumentTemplateTable> getAllDocumentTemplatesForProcess(String processDefId);

    /**
     * One page of a process's templates, starting at offset start with at most limit rows, ordered
     * by sortBy in the given direction; getDocumentTemplatesCountForProcess gives the total for
     * paging.
     */
    List<DocumentTemplateTable> getDocumentTemplatesForProcess(String processId, int start, int limit, String sortBy, SortDirection sortDirection);

    long getDocumentTemplatesCountForProcess(String processId);

    Long addDocumentTemplate(DocumentTemplateTable documentTemplate);

    void updateDocumentTemplate(DocumentTemplateTable documentTemplate);
}
