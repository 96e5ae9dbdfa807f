package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes WfFileVersion rows.
 */
public interface WfFileVersionDao extends EditableDao<WfFileVersion, Long> {
}
