package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes WfFile rows.
 */
public interface WfFileDao extends EditableDao<WfFile, Long> {
}
