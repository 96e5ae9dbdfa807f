package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes directory domains.
 */
public interface DomainDao extends EditableDao<Domain, Long> {
}
