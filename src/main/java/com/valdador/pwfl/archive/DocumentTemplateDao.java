package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the document templates.
 */
public interface DocumentTemplateDao extends EditableDao<DocumentTemplateTable, Long> {
}
