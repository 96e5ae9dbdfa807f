package com.valdador.pwfl.administration.structure;

import org.hibernate.FetchMode;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;

/**
 * A criteria on an entity of the structure that fetches the named associations with it.
 */
final class StructureCriteria {

    private StructureCriteria() {
    }

    static DetachedCriteria of(Class<?> entityClass, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(entityClass);
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    }
}
