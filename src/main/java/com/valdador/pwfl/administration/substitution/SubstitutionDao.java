package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes substitutions.
 */
public interface SubstitutionDao extends EditableDao<Substitution, Long> {
}
