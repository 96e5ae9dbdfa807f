package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs scheduled tasks, each on a thread of its own, one run of a task at a time; a run that
 * outlasts the task's working minutes is cancelled.
 */
public class TaskExecutorService {

    private final ExecutorService pool = Executors.newCachedThreadPool();

    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();

    private final Map<Object, AbstractTask> running = new ConcurrentHashMap<>();

    /**
     * @return false where a run of the task is already going on
     */
    public boolean executeTask(AbstractTask task) {
        if (running.putIfAbsent(task.getId(), task) != null) {
            return false;
        }
        task.getMaxWorkingMinutes().ifPresent(minutes -> watchdog.schedule(task::cancelImmediately, minutes, TimeUnit.MINUTES));
        pool.execute(() -> {
            try {
                task.start();
            } finally {
                running.remove(task.getId(), task);
            }
        });
        return true;
    }

    /**
     * Runs the task of this row now, outside its plan.
     */
    public boolean executeTask(long id) {
        return executeTask(newTask(id));
    }

    /**
     * Runs the task of this row now, outside its plan; gives that run, or the one already going on.
     */
    public Task scheduleAndGetTask(long id) {
        Task task = newTask(id);
        return executeTask(task) ? task : (Task) running.get(id);
    }

    private Task newTask(long id) {
        ScheduledTasksTable row = ScheduledTasksTableDAO.get(id);
        boolean component = SpringContext.getBean(ScheduledTaskHelper.class).isComponent(row.getClass_name());
        return component ? new ComponentTask(id, row.getMaxWorkingMinutes()) : new Task(id, row.getMaxWorkingMinutes());
    }

    public boolean cancelTask(long id) throws TaskNotExecutingException {
        AbstractTask task = running.get(id);
        if (task == null) {
            throw new TaskNotExecutingException(id);
        }
        return task.cancel();
    }

    public void shutdown() {
        watchdog.shutdownNow();
        pool.shutdownNow();
    }
}
