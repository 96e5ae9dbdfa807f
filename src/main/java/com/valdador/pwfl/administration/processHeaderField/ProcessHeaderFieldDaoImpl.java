/*
 * Hibernate criteria queries for header fields, filtered by definition and, for the single lookup,
 * also by type.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * The header fields of a process definition, by position.
 */
@Repository
public class ProcessHeaderFieldDaoImpl extends HibernateEditableDao<ProcessHeaderField, Long> implements ProcessHeaderFieldDao {

    @Override
    public Optional<ProcessHeaderField> getProcessHeaderField(String processDefId, ProcessHeaderFieldType type) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessHeaderField.class).add(Restrictions.eq("processDefId", processDefId))
                .add(Restrictions.eq("type", type));
        // Takes the first match of an unordered query; the Optional is empty where none matches.
        return findByCriteria(dc).stream().findFirst();
    }

    @Override
    public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
        // Ascending by position, so the list comes in display order; rows with equal positions
        // have no set order among them.
        return findByCriteria(DetachedCriteria.forClass(ProcessHeaderField.class).add(Restrictions.eq("processDefId", processDefId))
                .addOrder(Order.asc("position")));
    }
}
