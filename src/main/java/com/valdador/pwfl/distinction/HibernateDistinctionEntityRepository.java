/*
 * Hibernate-backed store of distinction rows. Generic saving, loading and deleting come from
 * HibernateEditableDao, and only the lookup by view is written here.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
class HibernateDistinctionEntityRepository extends HibernateEditableDao<VariableDistinguishTable, Long> implements JpaDistinctionEntityRepository {

    /**
     * The view id is stored as text.
     */
    @Override
    public List<VariableDistinguishTable> findByViewId(Long viewId) {
        // View 42 matches rows whose viewId is "42", the same text form DistinctionMapper writes.
        return findByCriteria(DetachedCriteria.forClass(VariableDistinguishTable.class)
                .add(Restrictions.eq("viewId", String.valueOf(viewId))));
    }
}
