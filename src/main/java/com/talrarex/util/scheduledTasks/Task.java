package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

/**
 * A scheduled task as its row names it: the method of a class, with the row's parameters. A run
 * marks the row as processing and records when it ran, and, where the row keeps its history, how
 * it ended.
 */
public class Task extends AbstractTask {

    private final Long id;

    private final Long maxWorkingMinutes;

    protected ScheduledTasksTable row;

    /**
     * The run's history entry, saved when the run starts where the row keeps its history; null
     * where it does not.
     */
    protected ScheduledTaskHistory history;

    public Task(Long id, Long maxWorkingMinutes) {
        this.id = id;
        this.maxWorkingMinutes = maxWorkingMinutes;
    }

    public static String formatResult(Object[] values) {
        return Arrays.deepToString(values);
    }

    @Override
    protected void beforeExecute() {
        row = ScheduledTasksTableDAO.getWithParameters(id);
        Date startDate = new Date();
        row.setIs_processing(true);
        row.setLast_run(startDate);
        ScheduledTasksTableDAO.updateStatus(row);
        history = null;
        if (Boolean.TRUE.equals(row.getSaveHistory())) {
            ScheduledTaskHistory started = new ScheduledTaskHistory();
            started.setTask(row);
            started.setStartDate(startDate);
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(started));
            history = started;
        }
    }

    @Override
    protected void afterExecute(Object result, Throwable t) {
        if (row == null) {
            return;
        }
        row.setIs_processing(false);
        ScheduledTasksTableDAO.updateStatus(row);
        if (history != null) {
            history.setFinishDate(new Date());
            // a component's result may tell that its run failed
            history.setSuccess(t == null && !(result instanceof ScheduledTaskResult taskResult && !taskResult.isSuccess()));
            history.setResult(t == null ? String.valueOf(result)
                    : String.valueOf(t instanceof InvocationTargetException ? t.getCause() : t));
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.update(history));
        }
    }

    @Override
    protected String getClassName() {
        return row.getClass_name();
    }

    @Override
    protected String getMethodName() {
        return row.getMethod_name();
    }

    @Override
    protected TaskMethodArgs getTaskArguments() {
        try {
            return new TaskMethodArgs(row.getScheduled_tasks_parameters());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown parameter type of scheduled task " + id, e);
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Object getName() {
        return row == null ? id : row.getName();
    }

    @Override
    public Optional<Long> getMaxWorkingMinutes() {
        return Optional.ofNullable(maxWorkingMinutes);
    }
}
