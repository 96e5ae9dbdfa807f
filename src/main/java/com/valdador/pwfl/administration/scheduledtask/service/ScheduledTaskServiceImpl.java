package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import org.springframework.stereotype.Service;

/**
 * The flag and the plan mode change together, as the configuration import sets them: the
 * scheduler plans no next run for a task whose plan mode is RUN_ONCE.
 */
@Service
public class ScheduledTaskServiceImpl implements ScheduledTaskService {

    @Override
    public void updateRunOnceOnTask(Long taskId, boolean runOnce) {
        ScheduledTasksTable task = ScheduledTasksTableDAO.get(taskId);
        task.setRun_once(runOnce);
        task.setPlanMode(runOnce ? PlanMode.RUN_ONCE : PlanMode.PERIODIC);
        ScheduledTasksTableDAO.update(task);
    }
}
