package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes Directory rows.
 */
public interface DirectoryDao extends EditableDao<Directory, Long> {
}
