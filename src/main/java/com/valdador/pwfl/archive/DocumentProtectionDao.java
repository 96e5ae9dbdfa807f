package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes DocumentProtection rows.
 */
public interface DocumentProtectionDao extends EditableDao<DocumentProtection, Long> {
}
