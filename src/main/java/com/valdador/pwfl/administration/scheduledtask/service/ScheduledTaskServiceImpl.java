/*
 * Changes scheduled task rows through the static ScheduledTasksTableDAO and keeps the running
 * scheduler of ScheduledTasksManager in step with them. A new row is saved first, and only an
 * active one is then handed to the scheduler, as the plan that PeriodicTaskResolver builds for it.
 * A deleted task leaves the scheduler before its row is removed.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The flag and the plan mode change together, as the configuration import sets them: the
 * scheduler plans no next run for a task whose plan mode is RUN_ONCE.
 */
@Service
public class ScheduledTaskServiceImpl implements ScheduledTaskService {

    /**
     * Picks a component's plan or a class method's plan for a row before that row reaches the
     * scheduler.
     */
    @Autowired
    private PeriodicTaskResolver periodicTaskResolver;

    @Override
    public void updateRunOnceOnTask(Long taskId, boolean runOnce) {
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(taskId);
        task.setRun_once(runOnce);
        // Both fields are set on the loaded row, so the single update below stores them together.
        task.setPlanMode(runOnce ? PlanMode.RUN_ONCE : PlanMode.PERIODIC);
        ScheduledTasksTableDAO.update(task);
    }

    @Override
    public void addScheduledTask(ScheduledTasksTable task) {
        ScheduledTasksTableDAO.save(task);
        // An inactive task is stored but gets no planned run.
        if (task.getIs_active()) {
            ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTaskResolver.getInstance(task));
        }
    }

    @Override
    public void deleteScheduledTask(Long taskId) {
        // The task leaves the scheduler first, so no plan is left pointing at a row that is about
        // to be deleted.
        ScheduledTasksManager.getInstance().getScheduler().delete(taskId);
        ScheduledTasksTableDAO.delete(taskId);
    }
}
