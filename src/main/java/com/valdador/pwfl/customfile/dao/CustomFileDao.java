package com.valdador.pwfl.customfile.dao;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes CustomFileEntity rows.
 */
public interface CustomFileDao extends EditableDao<CustomFileEntity, Long> {
}
