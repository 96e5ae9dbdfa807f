/*
 * Builds Hibernate criteria for process fields from one shared filter, narrowed by variable or
 * ordered by position.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * The fields of a process definition and activity (a null activity: the process's own fields), by
 * position.
 */
@Repository
public class ProcessFieldDaoImpl extends HibernateEditableDao<ProcessField, Long> implements ProcessFieldDao {

    @Override
    public Optional<ProcessField> getProcessField(String processDefId, String activityDefId, String variableId) {
        DetachedCriteria dc = criteria(processDefId, activityDefId).add(Restrictions.eq("variableId", variableId));
        // No order is set here, so where several rows share the variable, which one is returned is
        // left to the database; where none matches, the Optional is empty.
        return findByCriteria(dc).stream().findFirst();
    }

    @Override
    public List<ProcessField> getProcessFields(String processDefId, String activityDefId) {
        return findByCriteria(criteria(processDefId, activityDefId).addOrder(Order.asc("position")));
    }

    private DetachedCriteria criteria(String processDefId, String activityDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessField.class).add(Restrictions.eq("processDefId", processDefId));
        // A SQL equality with null matches no row, so a null activity is matched with IS NULL; for
        // example, activityDefId null finds only the process-level fields, never those of an
        // activity.
        return dc.add(activityDefId == null ? Restrictions.isNull("activityDefId") : Restrictions.eq("activityDefId", activityDefId));
    }
}
