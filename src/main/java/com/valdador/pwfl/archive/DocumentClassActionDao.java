package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes DocumentClassAction rows.
 */
public interface DocumentClassActionDao extends EditableDao<DocumentClassAction, Long> {
}
