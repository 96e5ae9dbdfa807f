/*
 * Data access for scheduled task runs, with a bulk delete by task.
 */
package com.valdador.pwfl.administration.scheduledtask.dao;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.support.EditableDao;

/**
 * The registered runs of the scheduled tasks.
 */
public interface ScheduledTaskExecutionDAO extends EditableDao<ScheduledTaskExecutionEntity, Long> {

    /**
     * Removes every run recorded for the task id.
     */
    void deleteByScheduledTaskId(long scheduledTaskId);
}
