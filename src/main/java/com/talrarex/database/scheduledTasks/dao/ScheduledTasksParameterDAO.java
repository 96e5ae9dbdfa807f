package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Static DAO for the parameters of scheduled tasks; each call runs in the current Hibernate
 * transaction or in one of its own.
 */
public class ScheduledTasksParameterDAO {

    /**
     * The parameters of the task, in their positions' order.
     */
    @SuppressWarnings("unchecked")
    public static List<ScheduledTasksParametersTable> getByTaskId(Long taskId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> session.createCriteria(ScheduledTasksParametersTable.class)
                .add(Restrictions.eq("scheduled_task.id", taskId)).addOrder(Order.asc("parameter_position")).list());
    }

    public static void updateValue(Long id, String value) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            ScheduledTasksParametersTable parameter = session.get(ScheduledTasksParametersTable.class, id);
            parameter.setParameter_value(value);
        });
    }

    private ScheduledTasksParameterDAO() {
    }
}
