package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes Device rows.
 */
public interface DeviceDao extends EditableDao<Device, Long> {
}
