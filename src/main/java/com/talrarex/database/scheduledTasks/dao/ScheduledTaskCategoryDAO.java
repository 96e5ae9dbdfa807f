package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Static DAO for the categories of scheduled tasks; each call runs in the current Hibernate
 * transaction or in one of its own.
 */
public class ScheduledTaskCategoryDAO {

    public static ScheduledTaskCategory get(Long id) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> session.get(ScheduledTaskCategory.class, id));
    }

    /**
     * The category of that name, or null.
     */
    public static ScheduledTaskCategory getByName(String name) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> (ScheduledTaskCategory) session.createCriteria(ScheduledTaskCategory.class)
                .add(Restrictions.eq("name", name)).setMaxResults(1).uniqueResult());
    }

    @SuppressWarnings("unchecked")
    public static List<ScheduledTaskCategory> getAll() {
        return TransactionWrapper.get().doInHibernateTransaction(session -> session.createCriteria(ScheduledTaskCategory.class)
                .addOrder(Order.asc("name")).list());
    }

    /**
     * The tasks of the category (those of none, for a null id), each with its parameters in the
     * order of their positions.
     */
    @SuppressWarnings("unchecked")
    public static List<ScheduledTasksTable> getTasksWithParameters(Long categoryId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            List<ScheduledTasksTable> tasks = session.createCriteria(ScheduledTasksTable.class)
                    .add(categoryId == null ? Restrictions.isNull("category") : Restrictions.eq("category.id", categoryId))
                    .addOrder(Order.asc("id")).list();
            tasks.forEach(task -> Collections.sort(task.getScheduled_tasks_parameters()));
            return tasks;
        });
    }

    public static void save(ScheduledTaskCategory category) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(category));
    }

    private ScheduledTaskCategoryDAO() {
    }
}
