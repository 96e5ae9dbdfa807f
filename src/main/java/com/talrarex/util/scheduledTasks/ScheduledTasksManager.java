package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;

/**
 * The scheduled tasks of the system: the executor that runs them and the scheduler that plans
 * them. start() plans the active tasks; the root context calls it once it is up.
 */
public final class ScheduledTasksManager {

    private static final ScheduledTasksManager instance = new ScheduledTasksManager();

    private final TaskExecutorService executor = new TaskExecutorService();

    private volatile ScheduledTasksScheduler scheduler;

    private volatile boolean initialized;

    private ScheduledTasksManager() {
    }

    public static ScheduledTasksManager getInstance() {
        return instance;
    }

    public TaskExecutorService getExecutor() {
        return executor;
    }

    public synchronized ScheduledTasksScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new ScheduledTasksScheduler(executor);
        }
        return scheduler;
    }

    /**
     * Runs left marked as processing by a stop ended with it; then every active task is planned.
     */
    public void start() {
        ScheduledTasksTableDAO.resetProcessing();
        getScheduler().scheduleAllActiveTasks();
        initialized = true;
    }

    /** Whether start() has planned the tasks and shutdown() has not stopped them since. */
    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void shutdown() {
        initialized = false;
        if (scheduler != null) {
            scheduler.shutdown();
        }
        executor.shutdown();
    }
}
