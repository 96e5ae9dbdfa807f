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
import java.util.concurrent.ScheduledFuture;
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
        ScheduledFuture<?>[] timeout = new ScheduledFuture<?>[1];
        task.getMaxWorkingMinutes().ifPresent(minutes -> timeout[0] = watchdog.schedule(task::cancelImmediately, minutes, TimeUnit.MINUTES));
        pool.execute(() -> {
            try {
                task.start();
            } finally {
                if (timeout[0] != null) {
                    timeout[0].cancel(false);
                }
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

    /**
     * Runs the task of this row now, outside its plan, and waits at most the time given for the run
     * to start (or to end, where it ends sooner).
     *
     * @return false where a run of the task is already going on, or this one did not start in time
     */
    public boolean executeTask(long id, long time, TimeUnit unit) {
        Task task = newTask(id);
        return executeTask(task) && (task.awaitStarted(time, unit) || task.getStatus() != null);
    }

    public boolean isTaskRunning(long id) {
        return running.containsKey(id);
    }

    /**
     * @return how far the run going on has come, from 0 to 1; null where no run goes on or the task
     *         tells none
     */
    public Double getTaskProgress(long id) {
        AbstractTask task = running.get(id);
        return task == null ? null : task.getProgress();
    }

    /**
     * Waits at most the time given for the run going on to end.
     */
    public boolean awaitCompletion(long id, long time, TimeUnit unit) throws TaskNotExecutingException {
        AbstractTask task = running.get(id);
        if (task == null) {
            throw new TaskNotExecutingException(id);
        }
        return task.awaitCompletion(time, unit);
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
