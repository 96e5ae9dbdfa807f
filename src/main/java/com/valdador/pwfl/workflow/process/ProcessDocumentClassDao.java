package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the document classes of process definitions.
 */
public interface ProcessDocumentClassDao extends EditableDao<ProcessDocumentClass, Long> {
}
