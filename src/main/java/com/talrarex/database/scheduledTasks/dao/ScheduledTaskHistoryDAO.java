/*
 * Static reads of task runs through Hibernate's Criteria API inside TransactionWrapper's
 * transaction; the private constructor keeps the class from being instantiated.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * The runs of the scheduled tasks.
 */
public class ScheduledTaskHistoryDAO {

    /**
     * A page of the task's runs, in the pagination's order, else the latest first.
     */
    @SuppressWarnings("unchecked")
    public static List<ScheduledTaskHistory> getByTaskId(Long taskId, Pagination pagination) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            Criteria criteria = session.createCriteria(ScheduledTaskHistory.class).add(Restrictions.eq("task.id", taskId));
            // A null pagination or sorter falls back to startDate descending; the sorter's
            // property goes straight into Order, so it has to be a property of
            // ScheduledTaskHistory.
            if (pagination != null && pagination.getSorter() != null) {
                String property = pagination.getSorter().getProperty();
                // Any direction other than DESC, null included, sorts ascending.
                criteria.addOrder(pagination.getSorter().getDirection() == SortDirection.DESC ? Order.desc(property) : Order.asc(property));
            } else {
                criteria.addOrder(Order.desc("startDate"));
            }
            // Start and limit apply only when set: start 20 with limit 10 returns runs 21 to 30 of
            // the order, and a null limit returns every run from the start on.
            if (pagination != null && pagination.getStart() != null) {
                criteria.setFirstResult(pagination.getStart());
            }
            if (pagination != null && pagination.getLimit() != null) {
                criteria.setMaxResults(pagination.getLimit());
            }
            return criteria.list();
        });
    }

    private ScheduledTaskHistoryDAO() {
    }
}
