/*
 * Reads and writes scheduled task rows through Hibernate, mostly as pairs of static methods. The
 * overload without a Session hands a lambda calling the Session overload to TransactionWrapper's
 * doInHibernateTransaction, and the Session overload does the work, so callers that already hold a
 * session can use it directly. Lookups use Criteria by id, name filter, paging, class and method
 * name, and category, while status changes and the processing reset use HQL bulk updates. The list
 * query and the count query share addTaskCriteria, so a page and its total use the same filters.
 * No state is held between calls.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class ScheduledTasksTableDAO {

    public static void save(ScheduledTasksTable scheduledTaskTable) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> save(session, scheduledTaskTable));
    }

    /**
     * session.save makes the instance persistent and assigns its identifier; the row is written
     * when the session flushes.
     */
    public static void save(Session session, ScheduledTasksTable scheduledTaskTable) {
        session.save(scheduledTaskTable);
    }
    
    public static void update(ScheduledTasksTable scheduledTaskTable) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> update(session, scheduledTaskTable));
    }

    /**
     * session.update reattaches a detached instance so all of its mapped fields are written on
     * flush; Hibernate throws if another instance with the same id is already in this session.
     */
    public static void update(Session session, ScheduledTasksTable scheduledTaskTable) {
        session.update(scheduledTaskTable);
    }

    public static void updateStatus(ScheduledTasksTable scheduledTaskTable) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> updateStatus(session, scheduledTaskTable));
    }

    /**
     * Bulk HQL update that writes only is_processing and last_run for the given id and leaves
     * every other column as stored; it bypasses the session, so a copy of this task already loaded
     * in the same session keeps its old values.
     */
    public static void updateStatus(Session session, ScheduledTasksTable scheduledTaskTable) {
        Query query = session.createQuery("update ScheduledTasksTable set is_processing = :is_processing, last_run = :last_run where id=:id");
        query.setBoolean("is_processing", scheduledTaskTable.getIs_processing());
        query.setTimestamp("last_run", scheduledTaskTable.getLast_run());
        query.setLong("id", scheduledTaskTable.getId());
        query.executeUpdate();
    }

    public static ScheduledTasksTable get(Long id) {
        return (ScheduledTasksTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, id));
    }

    /**
     * session.get returns the task from the session cache or the database, or null when no row has
     * this id.
     */
    public static ScheduledTasksTable get(Session session, Long id) {
    	return session.get(ScheduledTasksTable.class, id);
    }

    public static ScheduledTasksTable getWithParameters(Long id) {
        return (ScheduledTasksTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getWithParameters(session, id));
    }

    /**
     * A join fetch loads the parameters collection in the same select as the task, so it can be
     * read after the session ends; returns null when the id is absent.
     */
    public static ScheduledTasksTable getWithParameters(Session session, Long id) {
    	Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.add(Restrictions.idEq(id));
        criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN);
        return (ScheduledTasksTable) criteria.uniqueResult();
    }
    
    /**
     * Only a Session form exists here; both notification collections are fetched by separate
     * selects rather than joined into the task query.
     */
    public static ScheduledTasksTable getWithNotifications(Session session, Long id) {
    	Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.add(Restrictions.idEq(id));
        criteria.setFetchMode("userNotifications", FetchMode.SELECT);
        criteria.setFetchMode("emailNotifications", FetchMode.SELECT);
        return (ScheduledTasksTable) criteria.uniqueResult();
    }

    public static List<ScheduledTasksTable> getWithParameters(String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
        return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getWithParameters(session, query, active, processing, order, start, limit));
    }

    /**
     * Returns one page of tasks filtered as in addTaskCriteria, with each task's parameter list
     * sorted in place by parameter_position.
     */
    public static List<ScheduledTasksTable> getWithParameters(Session session, String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
        final Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.SELECT);
        criteria.setFetchMode("userNotifications", FetchMode.SELECT);
        criteria.setFetchMode("userNotifications.user", FetchMode.SELECT);
        criteria.setFetchMode("emailNotifications", FetchMode.SELECT);
        criteria.setResultTransformer(Criteria.PROJECTION);
        addTaskCriteria(criteria, query, active, processing, order, start, limit);

        // Touching each parameter list while the session is still open loads it, and the sort
        // reorders the list held by the entity itself, e.g. positions 3, 1, 2 become 1, 2, 3.
        List<ScheduledTasksTable> tasks = criteria.list();
        for (ScheduledTasksTable task : tasks) {
            Collections.sort(task.getScheduled_tasks_parameters(), new Comparator<ScheduledTasksParametersTable>() {
                @Override
                public int compare(ScheduledTasksParametersTable o1, ScheduledTasksParametersTable o2) {
                    int o1Position = o1.getParameter_position();
                    int o2Position = o2.getParameter_position();
                    // Same ordering as Integer.compare: negative when o1 goes first, zero on a
                    // tie, and tied entries keep their relative order because Collections.sort is
                    // stable.
                    return o1Position < o2Position ? -1 : o1Position == o2Position ? 0 : 1 ;
                }
            });
        }
        return tasks;
    }

    public static Long countTask(String query, Boolean active, Boolean processing) {
        return (Long) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> countTask(session, query, active, processing));
    }

    /**
     * Counts rows matching the same name, active and processing filters as the list query; order,
     * start and limit are passed as null so the total covers every match, not one page.
     */
    public static Long countTask(Session session, String query, Boolean active, Boolean processing) {
        final Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.setProjection(Projections.rowCount());

        addTaskCriteria(criteria, query, active, processing, null, null, null);

        return (Long) criteria.uniqueResult();
    }

    /**
     * Adds only the restrictions whose arguments are set, so with every argument null the criteria
     * match all tasks in storage order.
     */
    public static void addTaskCriteria(Criteria criteria, String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
        // A null or blank query adds no name filter; otherwise "sync" becomes the pattern %sync%,
        // matched ignoring case.
        if (StringUtils.isNotBlank(query)) {
            criteria.add(Restrictions.like("name", "%" + query + "%").ignoreCase());
        }

        // Only true narrows the result: active=true keeps active tasks, while false or null add no
        // filter, so inactive tasks cannot be selected on their own here; processing works the
        // same way.
        if (active != null && active) {
            criteria.add(Restrictions.eq("is_active", active));
        }

        if (processing != null && processing) {
            criteria.add(Restrictions.eq("is_processing", processing));
        }

        if (order != null) {
            criteria.addOrder(order);
        }

        // start is a zero-based row offset; null begins at the first row.
        if (start != null) {
            criteria.setFirstResult(start);
        }

        // A null, zero or negative limit leaves the page size uncapped.
        if (limit != null && limit > 0) {
            criteria.setMaxResults(limit);
        }
    }

    public static List<ScheduledTasksTable> get(ScheduledTasksTable scheduledTaskTablePattern, int start, int limit) {
        return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, scheduledTaskTablePattern, start, limit));
    }

    /**
     * Query by example: non-null properties of the pattern become equality restrictions, while
     * null properties, the identifier and associations are ignored by Hibernate's Example.
     */
    public static List<ScheduledTasksTable> get(Session session, ScheduledTasksTable scheduledTaskTablePattern, int start, int limit) {
        Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.add(Example.create(scheduledTaskTablePattern));

        // Offsets of zero or below are skipped, so start=0 and start=-5 both begin at the first
        // row; likewise a limit of zero or below returns every match.
        if (start > 0) {
            criteria.setFirstResult(start);
        }
        if (limit > 0) {
            criteria.setMaxResults(limit);
        }

        return criteria.list();
    }

    public static void delete(Long id) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> delete(session, id));
    }

    /**
     * session.load returns a proxy instead of querying first, and delete then schedules removal of
     * that row on flush.
     */
    public static void delete(Session session, Long id) {
        ScheduledTasksTable task = session.load(ScheduledTasksTable.class, id);
        session.delete(task);
    }

    /**
     * Sets is_processing back to false on every task currently marked true, in one bulk update
     * with no Session overload; last_run is left as it is.
     */
    public static void resetProcessing() {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // "false" and "true" are only parameter names, bound to the matching boolean values
            // below.
            Query query = session.createQuery("update ScheduledTasksTable set is_processing = :false where is_processing = :true");
            query.setBoolean("false", false);
            query.setBoolean("true", true);
            query.executeUpdate();
        });
    }

    public static List<ScheduledTasksTable> get(String class_name, String method_name) {
        return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, class_name, method_name));
    }

    /**
     * Returns all tasks whose class_name and method_name both match exactly, or an empty list when
     * none do.
     */
    public static List<ScheduledTasksTable> get(Session session, String class_name, String method_name) {
        final Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.add(Restrictions.eq("class_name", class_name));
        criteria.add(Restrictions.eq("method_name", method_name));
        return criteria.list();
    }

    public static ScheduledTasksTable getByLastRun(String class_name, String method_name) {
        return (ScheduledTasksTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByLastRun(session, class_name, method_name));
    }

    /**
     * Finds the latest run for a class and method: rows with a null last_run are dropped, the rest
     * are sorted newest first, and setMaxResults(1) means uniqueResult sees at most one row, so
     * the result is that newest task or null when none has run.
     */
    public static ScheduledTasksTable getByLastRun(Session session, String class_name, String method_name) {
        final Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
        criteria.add(Restrictions.eq("class_name", class_name));
        criteria.add(Restrictions.eq("method_name", method_name));
        criteria.add(Restrictions.isNotNull("last_run"));
        criteria.addOrder( Order.desc("last_run"));
        criteria.setMaxResults(1);
        return (ScheduledTasksTable) criteria.uniqueResult();
    }

    public static List<ScheduledTasksTable> getByCategory(Long id) {
        return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByCategory(session, id));
    }

    /**
     * Filters on the category's id through the association path, so tasks with no category never
     * match.
     */
    public static List<ScheduledTasksTable> getByCategory(Session session, Long id) {
        final Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
    	criteria.add(Restrictions.eq("category.id", id));
    	return criteria.list();
    }

    public static List<ScheduledTasksTable> getUnassigned() {
        return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getUnassigned(session));
    }

    /**
     * Returns tasks whose category reference is null, the ones no getByCategory call can return.
     */
    public static List<ScheduledTasksTable> getUnassigned(Session session) {
        final Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
    	criteria.add(Restrictions.isNull("category"));
    	return criteria.list();
    }
    

}
