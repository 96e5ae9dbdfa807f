/*
 * Removes scheduled-task execution records through the DAO, each operation in its own transaction.
 * They are removed either by planned time before a cutoff or by owning task id.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.dao.ScheduledTaskExecutionDAO;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__({@Autowired, @ConstructorProperties("scheduledTaskExecutionDAO")}))
public class ScheduledTaskExecutionsServiceImpl implements ScheduledTaskExecutionsService {

    private final ScheduledTaskExecutionDAO scheduledTaskExecutionDAO;

    @Override
    @Transactional
    public void deleteScheduleTaskExecutionsOlderThan(final LocalDateTime time) {
        // Every execution row is loaded and filtered in memory. Only rows strictly before the
        // cutoff are deleted, and a row planned exactly at time is kept.
        final List<ScheduledTaskExecutionEntity> executions = scheduledTaskExecutionDAO.getAll();
        executions.stream()
                .filter((execution) -> execution.getPlannedExecutionTimeUtc().isBefore(time))
                .forEach(scheduledTaskExecutionDAO::delete);
    }

    @Override
    @Transactional
    public void deleteScheduleTaskExecutions(final long scheduleTaskId) {
        // Deletion by task id is left entirely to the DAO.
        scheduledTaskExecutionDAO.deleteByScheduledTaskId(scheduleTaskId);
    }
}
