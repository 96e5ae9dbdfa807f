/*
 * Runs the system rights importer against a real database session inside one transaction that is
 * rolled back at the end. A random group name keeps its rows apart from other data. Each step
 * imports through the importer and reads the stored right back with RightsManager by group, group
 * flag and level.
 */
package com.valdador.pwfl.configuration.right;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.authorization.RightsManager;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The rights of the configuration transfer, imported through the program's rights: a new right
 * brings its partial parents and keeps its imported type, and a stored one of another type takes
 * the imported type.
 */
class ConfigurationImportSystemRightsTest {

    /**
     * Builds a group right: the resource id is the group name, the level is a dotted path, and
     * type is the number the test reads back as a byte.
     */
    private static ConfigurationDtoRight right(String group, String level, int type) {
        ConfigurationDtoRight dto = new ConfigurationDtoRight();
        dto.setResourceId(group);
        dto.setGroup(true);
        dto.setLevel(level);
        dto.setType(type);
        return dto;
    }

    @Test
    void aNewRightIsAddedWithItsParentsAndAStoredOneTakesTheImportedType() {
        // A random suffix keeps this group's rights from matching rights already in the shared
        // database.
        String group = "group-" + UUID.randomUUID();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CalendarTestContext.class, SpringContext.class,
                TransactionWrapper.class, ConfigurationImportSystemRights.class)) {
            new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                var session = context.getBean(SessionFactory.class).getCurrentSession();
                ConfigurationImportSystemRights importer = context.getBean(ConfigurationImportSystemRights.class);

                // Importing only system.admin is expected to also create its parent level system,
                // with type 1 (partial), while the imported right keeps type 0.
                importer.importRights(List.of(right(group, "system.admin", 0)));
                assertEquals((byte) 1, RightsManager.getRight(session, group, true, "system").getType());
                assertEquals((byte) 0, RightsManager.getRight(session, group, true, "system.admin").getType());
                // a new right of partial type keeps that type
                importer.importRight(right(group, "system.audit", 1));
                assertEquals((byte) 1, RightsManager.getRight(session, group, true, "system.audit").getType());

                // system.admin is already stored with type 0, so this import must change the
                // stored type to 1.
                importer.importRight(right(group, "system.admin", 1));
                // Flushing writes the change, and clearing drops the cached entities, so the next
                // read comes from the database rather than from the session.
                session.flush();
                session.clear();
                assertEquals((byte) 1, RightsManager.getRight(session, group, true, "system.admin").getType());
                // Marks the transaction for rollback, so none of the rights stay after the test.
                status.setRollbackOnly();
            });
        }
    }
}
