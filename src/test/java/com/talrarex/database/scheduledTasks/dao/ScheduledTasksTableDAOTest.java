/*
 * Tests the static ScheduledTasksTableDAO against the database that AdministrationTestContext sets
 * up, with one Spring context started before the tests and closed after them. The first test saves
 * two tasks whose names share a random prefix, only one with a category. It then checks the
 * listing with parameters, the case-insensitive count, the lookup by category and the stored
 * period unit. The second test checks that updateStatus writes status fields but keeps the name,
 * and that resetProcessing clears the processing flag. Each test deletes the rows it created.
 */
package com.talrarex.database.scheduledTasks.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ScheduledTasksTableDAOTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(AdministrationTestContext.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Parameters are added out of order, "second" (2) before "first" (1), so the listing's
     * "first", "second" result shows that they come back sorted by that number rather than in
     * insertion order.
     */
    private static ScheduledTasksTable task(String name, ScheduledTaskCategory category) {
        ScheduledTasksTable task = new ScheduledTasksTable(name, "", true, "com.example.Task", "run",
                new Date(), new Date(), null, false, 1L, true, category);
        task.setPeriodUnit(PeriodUnit.HOURS);
        task.setPlanMode(PlanMode.PERIODIC);
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, "String", "second", 2));
        task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, "String", "first", 1));
        return task;
    }

    @Test
    void listsTheTasksOfANameWithTheirParametersInOrderAndFindsThemByCategory() {
        // A random name keeps rows left by other runs out of the name-based lookups below.
        String name = "st-" + UUID.randomUUID();
        ScheduledTaskCategory category = new ScheduledTaskCategory(name);
        AdministrationTestContext.transaction(context).executeWithoutResult(status -> {
            // The category is saved in the same transaction and before the task that refers to it,
            // so the task's reference points at a stored row.
            context.getBean(SessionFactory.class).getCurrentSession().save(category);
            ScheduledTasksTableDAO.save(task(name, category));
            ScheduledTasksTableDAO.save(task(name + "-b", null));
        });

        // Both the name and name + "-b" are returned, and ascending name order puts the plain name
        // first.
        List<ScheduledTasksTable> tasks = ScheduledTasksTableDAO.getWithParameters(name, true, null, Order.asc("name"), null, null);
        assertEquals(2, tasks.size());
        assertEquals(List.of("first", "second"), tasks.get(0).getScheduled_tasks_parameters().stream()
                .map(ScheduledTasksParametersTable::getParameter_value).toList());
        // Counting with the upper-cased name still finds both tasks.
        assertEquals(2L, ScheduledTasksTableDAO.countTask(name.toUpperCase(), null, null));
        // Only the first task has the category; the "-b" task was saved with null.
        assertEquals(1, ScheduledTasksTableDAO.getByCategory(category.getId()).size());
        assertEquals(PeriodUnit.HOURS, ScheduledTasksTableDAO.get(tasks.get(0).getId()).getPeriodUnit());
        tasks.forEach(task -> ScheduledTasksTableDAO.delete(task.getId()));
    }

    @Test
    void writesOnlyTheStatusAndResetsTheProcessingFlags() {
        String name = "st-" + UUID.randomUUID();
        ScheduledTasksTable task = task(name, null);
        ScheduledTasksTableDAO.save(task);
        // These changes are made only in memory after the save, so the stored row shows which of
        // them updateStatus writes.
        task.setIs_processing(true);
        task.setLast_run(new Date(0));
        task.setName("renamed");
        ScheduledTasksTableDAO.updateStatus(task);

        ScheduledTasksTable stored = ScheduledTasksTableDAO.get(task.getId());
        // The new name is not written, while last_run (epoch 0) is.
        assertEquals(name, stored.getName());
        assertEquals(0L, stored.getLast_run().getTime());
        // resetProcessing clears the flag regardless of what updateStatus stored.
        ScheduledTasksTableDAO.resetProcessing();
        assertFalse(ScheduledTasksTableDAO.get(task.getId()).getIs_processing());
        ScheduledTasksTableDAO.delete(task.getId());
    }
}
