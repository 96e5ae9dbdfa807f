package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;

/**
 * The plug-ins that the scheduled tasks of components come from.
 */
public interface ScheduledTaskComponentService {

    void create(ScheduledTaskComponentEntity task);

    void delete(ScheduledTaskComponentEntity task);

    /**
     * Null where the task comes from no component.
     */
    ScheduledTaskComponentEntity findByScheduledTaskId(Long taskId);
}
