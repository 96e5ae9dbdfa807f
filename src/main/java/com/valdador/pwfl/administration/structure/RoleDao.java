package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes Role rows.
 */
public interface RoleDao extends EditableDao<Role, Long> {

    /**
     * The role of a process's participant, or of the package's where processDefId is null; null when
     * none is stored.
     */
    Role getRole(String packageId, String processDefId, String roleId);
}
