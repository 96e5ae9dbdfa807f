/*
 * Starts a context with the calendar test configuration, the sync configuration repository and its
 * service, then takes one configuration through add, update, lookup and delete. The update
 * replaces the table name, columns, criteria and last-modification value by id. A name made unique
 * per run lets findAll be checked for exactly one match. After deletion, both findById and a
 * further update show that the record is gone.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.calendar.CalendarTestContext;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DataFileSyncConfigurationServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // One context is shared by the whole class and closed in stop.
        context = new AnnotationConfigApplicationContext(CalendarTestContext.class, DataFileSyncConfigurationRepository.class, DataFileSyncConfigurationServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void storesUpdatesAndDeletesAConfiguration() {
        DataFileSyncConfigurationService service = context.getBean(DataFileSyncConfigurationService.class);
        String name = "sync-" + UUID.randomUUID();
        DataFileSyncConfiguration added = service.addConfiguration(DataFileSyncConfiguration.builder().name(name).tableName("pm_list")
                .columns(List.of(new ColumnDefinition("code", ColumnType.STRING), new ColumnDefinition("amount", ColumnType.INTEGER)))
                .criteria(List.of("code")).lastModification(5).build());

        // The new object's criteria include "x", which is not one of its columns, and it is still
        // stored as given.
        service.updateConfiguration(added.getId(), DataFileSyncConfiguration.builder().name(name).tableName("pm_list2")
                .columns(List.of(new ColumnDefinition("day", ColumnType.TIMESTAMP))).criteria(List.of("day", "x")).lastModification(7).build());
        DataFileSyncConfiguration stored = service.findById(added.getId()).orElseThrow();
        assertEquals("pm_list2", stored.getTableName());
        assertEquals(List.of("day", "x"), stored.getCriteria());
        assertEquals(ColumnType.TIMESTAMP, stored.getColumns().get(0).getType());
        // getAllColumns gives the one defined column followed by "criteria", "dateofrecordcheck"
        // and "confname", four names in all.
        assertEquals(List.of("day", "criteria", "dateofrecordcheck", "confname"), stored.getAllColumns().stream().map(ColumnDefinition::getName).toList());
        assertEquals(7, stored.getLastModification());
        assertEquals(1, service.findAll().stream().filter(each -> name.equals(each.getName())).count());

        service.deleteConfiguration(added.getId());
        assertFalse(service.findById(added.getId()).isPresent());
        // Updating a deleted id throws some RuntimeException; the exact type is not checked.
        assertThrows(RuntimeException.class, () -> service.updateConfiguration(added.getId(), stored));
    }
}
