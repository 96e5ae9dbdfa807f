package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes OrganizationalUnit rows.
 */
public interface OrganizationalUnitDao extends EditableDao<OrganizationalUnit, Long> {
}
