package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes Role rows.
 */
public interface RoleDao extends EditableDao<Role, Long> {
}
