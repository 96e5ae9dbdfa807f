/*
 * Checks the two delete operations of ScheduledTaskExecutionsService, against the DAO in the
 * calendar test context. Three runs are saved in one transaction. The first task has one run two
 * days before a fixed noon and one a day after it. The second task has one run a day after.
 * Deleting runs older than that noon leaves only the first task's later run. Deleting by task
 * clears that task while the other keeps its run, until it too is removed.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.scheduledtask.dao.ScheduledTaskExecutionDAO;
import com.valdador.pwfl.administration.scheduledtask.dao.ScheduledTaskExecutionDAOImpl;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskExecutionEntity;
import com.valdador.pwfl.calendar.CalendarTestContext;

import java.time.LocalDateTime;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

class ScheduledTaskExecutionsServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(CalendarTestContext.class, ScheduledTaskExecutionDAOImpl.class, ScheduledTaskExecutionsServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void deletesTheRunsOfATaskAndThoseBeforeATime() {
        ScheduledTaskExecutionsService service = context.getBean(ScheduledTaskExecutionsService.class);
        ScheduledTaskExecutionDAO dao = context.getBean(ScheduledTaskExecutionDAO.class);
        TransactionTemplate transaction = CalendarTestContext.transaction(context);
        // task is at most -1, so task + 1 cannot overflow and always differs from task.
        long task = -ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        long otherTask = task + 1;
        // A fixed moment keeps the before and after cases apart whatever the clock says.
        LocalDateTime now = LocalDateTime.of(2000, 1, 1, 12, 0);
        transaction.executeWithoutResult(status -> {
            dao.save(new ScheduledTaskExecutionEntity(task, now.minusDays(2)));
            dao.save(new ScheduledTaskExecutionEntity(task, now.plusDays(1)));
            dao.save(new ScheduledTaskExecutionEntity(otherTask, now.plusDays(1)));
        });

        // Only the run two days before is older than now, so the first task is left with one run.
        service.deleteScheduleTaskExecutionsOlderThan(now);
        assertEquals(1, count(dao, transaction, task));

        service.deleteScheduleTaskExecutions(task);
        assertEquals(0, count(dao, transaction, task));
        assertEquals(1, count(dao, transaction, otherTask));
        // Removes the second task's run, so no row from this test stays behind.
        service.deleteScheduleTaskExecutions(otherTask);
    }

    private static long count(ScheduledTaskExecutionDAO dao, TransactionTemplate transaction, long task) {
        // Counts by loading every run through getAll inside a transaction and keeping those whose
        // task id matches.
        return transaction.execute(status -> dao.getAll().stream().filter(each -> each.getScheduledTaskId() == task).count());
    }
}
