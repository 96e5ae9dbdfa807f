/*
 * Imports scheduled task categories, then reads them back through the category exporter or the
 * category converter. The checks cover the active flag, the period in hours, the parameters in
 * order, the audit and the export flags. One Spring context is built for the whole class and
 * closed after the last test. Each test uses a random category name and, in a finally block,
 * deletes the stored tasks and then their category in their own transaction, so a failed assertion
 * still leaves no rows.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditablePropertyDataType;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskParameter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The scheduled tasks' part of the configuration transfer: a category imported and exported back.
 */
class ConfigurationScheduledTasksTransferTest {

    /**
     * Shared by both tests and created once, so beans such as the importer keep one instance for
     * the class.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(CalendarTestContext.class, SpringContext.class, TransactionWrapper.class,
                ConfigurationImportScheduledTasks.class, ConfigurationExportScheduledTasksCategory.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * The category holds one task with two parameters in a fixed order, a String "a" and an
     * Integer "2", so their order and types can be checked after export.
     */
    private static ConfigurationDtoScheduledTaskCategory category(String name, String taskName) {
        ConfigurationDtoScheduledTask task = new ConfigurationDtoScheduledTask(taskName);
        task.setClassName("com.example.Task");
        task.setMethodName("run");
        // Sent as active, though the export is expected to report the task as inactive.
        task.setActive(new ConfigurationDtoEditableProperty("true", ConfigurationDtoEditablePropertyDataType.BOOLEAN));
        // 2 * 60 * 60 = 7200, times 1000L gives 7,200,000 milliseconds; the export is expected to
        // turn this into the value 2 with the unit HOURS.
        task.setPeriodMilliseconds(2 * 60 * 60 * 1000L);
        ConfigurationDtoScheduledTaskParameter first = new ConfigurationDtoScheduledTaskParameter();
        first.setParameterType("java.lang.String");
        first.setValue("a");
        ConfigurationDtoScheduledTaskParameter second = new ConfigurationDtoScheduledTaskParameter();
        second.setParameterType("java.lang.Integer");
        second.setValue("2");
        task.getScheduledTaskParameters().setList(List.of(first, second));
        ConfigurationDtoScheduledTaskCategory category = new ConfigurationDtoScheduledTaskCategory(name);
        category.setList(List.of(task));
        return category;
    }

    /** Imported inactive, its period in hours and its parameters in order; a second import reuses the category. */
    @Test
    void anImportedCategoryIsExportedBackWithItsTasks() {
        String name = "category-" + UUID.randomUUID();
        ConfigurationTransferAudit audit = new ConfigurationTransferAudit();
        ConfigurationImportScheduledTasks importer = context.getBean(ConfigurationImportScheduledTasks.class);
        // The same audit is passed to both imports, so it gathers the task names of both.
        importer.importConfiguration(List.of(category(name, "task-1")), true, audit);
        // Same category name with a different task: the import is expected to add task-2 to the
        // stored category rather than create a second one.
        importer.importConfiguration(List.of(category(name, "task-2")), true, audit);

        // The exporter returns every stored category; filtering by the random name picks out this
        // test's category, and orElseThrow fails the test if it is missing.
        ConfigurationDtoScheduledTaskCategory exported = context.getBean(ConfigurationExportScheduledTasksCategory.class).exportConfiguration()
                .stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
        try {
            // Sorted before comparing because the test does not depend on the order in which tasks
            // are exported.
            assertEquals(List.of("task-1", "task-2"), exported.getList().stream().map(ConfigurationDtoScheduledTask::getName).sorted().toList());
            // Both tasks were built by the same helper, so whichever comes first has the same
            // active flag, period and parameters.
            ConfigurationDtoScheduledTask task = exported.getList().get(0);
            assertEquals("false", task.getActive().getValue());
            assertEquals(2L, task.getPeriodValue());
            assertEquals("HOURS", task.getPeriodUnit());
            assertEquals(List.of("a", "2"), task.getScheduledTaskParameters().getList().stream().map(ConfigurationDtoScheduledTaskParameter::getValue).toList());
            assertEquals("java.lang.Integer", task.getScheduledTaskParameters().getList().get(1).getParameterType());
            // Both imports wrote to one audit key, and the value lists the task names comma
            // separated in import order.
            assertEquals("task-1, task-2", audit.getParameters().get("SCHEDULED_TASKS"));
        } finally {
            // Tasks are deleted before the category they belong to, so no task row is left
            // pointing at a removed category.
            ScheduledTaskCategory stored = ScheduledTaskCategoryDAO.getByName(name);
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                for (ScheduledTasksTable row : ScheduledTasksTableDAO.getByCategory(session, stored.getId())) {
                    session.delete(row);
                }
                session.delete(session.get(ScheduledTaskCategory.class, stored.getId()));
            });
        }
    }

    /** A task with a component file among its parameters cannot be chosen for export. */
    @Test
    void aTaskWithAComponentFileCannotBeExported() {
        String name = "category-" + UUID.randomUUID();
        ConfigurationDtoScheduledTaskCategory category = category(name, "task");
        // Only the first parameter's type changes, to the component file class; that is what must
        // make the task unexportable.
        category.getList().get(0).getScheduledTaskParameters().getList().get(0).setParameterType("com.valdador.pwfl.customfile.ComponentFile");
        context.getBean(ConfigurationImportScheduledTasks.class).importConfiguration(List.of(category), true, new ConfigurationTransferAudit());

        ScheduledTaskCategory stored = ScheduledTaskCategoryDAO.getByName(name);
        try {
            // Converts the stored entity directly and reads the flags the converter sets.
            ConfigurationDtoScheduledTask task = ConfigurationDtoScheduledTasksCategoriesConverter.convertToDto(stored).getList().get(0);
            // The task is marked both as not exportable and as not selectable in its metadata.
            assertFalse(task.isCanBeExported());
            assertFalse(task.getMetadata().isSelectable());
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                for (ScheduledTasksTable row : ScheduledTasksTableDAO.getByCategory(session, stored.getId())) {
                    session.delete(row);
                }
                session.delete(session.get(ScheduledTaskCategory.class, stored.getId()));
            });
        }
    }
}
