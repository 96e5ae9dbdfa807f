/*
 * Checks ScheduledTaskComponentService in a context built from the calendar test setup, the
 * transaction wrapper, SpringContext, and the beans found by scanning the cache package. Each test
 * takes a random negative task id, from -1 down to -(Long.MAX_VALUE - 1), which keeps clear of
 * positive ids, and deletes its component at the end. The second test looks a task up before its
 * component exists. A result kept from that lookup must not hide the component created afterwards.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ScheduledTaskComponentServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        // Everything is registered and scanned before refresh, which builds the context once;
        // adding beans after refresh would not take effect.
        context.register(CalendarTestContext.class, SpringContext.class, TransactionWrapper.class, ScheduledTaskComponentServiceImpl.class);
        context.scan("com.valdador.pwfl.cache");
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void findsThePluginOfATaskUntilItIsDeleted() {
        ScheduledTaskComponentService service = context.getBean(ScheduledTaskComponentService.class);
        long taskId = -ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        ScheduledTaskComponentEntity component = new ScheduledTaskComponentEntity();
        component.setScheduledTaskId(taskId);
        component.setPluginId("plugin-" + taskId);
        service.create(component);

        assertEquals("plugin-" + taskId, service.findByScheduledTaskId(taskId).getPluginId());
        service.delete(component);
        // Once the component is deleted, the lookup gives null rather than the earlier result.
        assertNull(service.findByScheduledTaskId(taskId));
    }

    /** A task looked up before its plug-in is added finds it at once after. */
    @Test
    void findsThePluginAddedAfterATaskWasLookedUpWithoutOne() {
        ScheduledTaskComponentService service = context.getBean(ScheduledTaskComponentService.class);
        long taskId = -ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        // This lookup comes first and finds nothing, so an empty result may already be held when
        // the component is created below.
        assertNull(service.findByScheduledTaskId(taskId));
        ScheduledTaskComponentEntity component = new ScheduledTaskComponentEntity();
        component.setScheduledTaskId(taskId);
        component.setPluginId("plugin-" + taskId);
        service.create(component);

        assertEquals("plugin-" + taskId, service.findByScheduledTaskId(taskId).getPluginId());
        service.delete(component);
    }
}
