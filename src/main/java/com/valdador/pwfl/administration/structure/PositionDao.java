package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes Position rows.
 */
public interface PositionDao extends EditableDao<Position, Long> {
}
