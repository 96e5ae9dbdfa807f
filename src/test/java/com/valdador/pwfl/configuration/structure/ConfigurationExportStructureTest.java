/*
 * Saves a small organisational structure and a substitution, then checks what the org unit,
 * position and substitution exporters produce for them. One context holds the DAOs, finders and
 * exporters for the whole class. Each test runs in a transaction that is rolled back, and flushes
 * and clears the session before exporting so the exporters read stored rows. Exported items are
 * picked by a random symbol or user name. Linked units, positions and users are expected by their
 * symbol or user name.
 */
package com.valdador.pwfl.configuration.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitDaoImpl;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinderImpl;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionDaoImpl;
import com.valdador.pwfl.administration.structure.PositionFinderImpl;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDaoImpl;
import com.valdador.pwfl.administration.substitution.SubstitutionFinderImpl;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.workflow.substitution.ConfigurationExportSubstitutions;
import com.valdador.pwfl.dashboard.persistence.DashboardDaoTest;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class ConfigurationExportStructureTest {

    /**
     * Created once for both tests and closed after them.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(DashboardDaoTest.DashboardTestContext.class, OrganizationalUnitDaoImpl.class,
                OrganizationalUnitFinderImpl.class, PositionDaoImpl.class, PositionFinderImpl.class, SubstitutionDaoImpl.class,
                SubstitutionFinderImpl.class, ConfigurationExportOrgUnits.class, ConfigurationExportPositions.class,
                ConfigurationExportSubstitutions.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /** Runs in a transaction that is rolled back, so the shared database keeps nothing. */
    private static void inRolledBackTransaction(Consumer<Session> work) {
        // The current session belongs to this template's transaction. The rollback is requested
        // after the work, so even a passing test leaves nothing, and a runtime exception from the
        // work also rolls back.
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            work.accept(context.getBean(SessionFactory.class).getCurrentSession());
            status.setRollbackOnly();
        });
    }

    /**
     * Returns the first match; if the exporter left the item out, orElseThrow throws
     * NoSuchElementException and the test fails.
     */
    private static <T> T find(List<T> list, java.util.function.Predicate<T> which) {
        return list.stream().filter(which).findFirst().orElseThrow();
    }

    @Test
    void unitsAndPositionsAreExportedWithTheirLinksAndRolesBySymbol() {
        inRolledBackTransaction(session -> {
            // The random id makes every symbol unique in the shared database, so find picks this
            // test's rows only.
            String id = UUID.randomUUID().toString();
            OrganizationalUnit top = new OrganizationalUnit();
            top.setSymbol("top-" + id);
            top.setName("Top");
            session.save(top);
            OrganizationalUnit unit = new OrganizationalUnit();
            unit.setSymbol("unit-" + id);
            unit.setName("Unit");
            unit.setHigherOrganizationalUnit(top);
            session.save(unit);
            // head is saved before clerk, which refers to it as its higher position.
            Position head = new Position("Head", "head-" + id);
            session.save(head);
            Position clerk = new Position("Clerk", "clerk-" + id);
            clerk.setOrganizationalUnit(unit);
            clerk.setHigherPosition(head);
            Role role = new Role("pkg-" + id, "proc", "approver");
            // The role is stored before it is linked to clerk, so clerk's save only records the
            // link.
            session.save(role);
            clerk.getRoles().add(role);
            session.save(clerk);
            // unit is already persistent, so setting its director here is written as an update at
            // the flush below.
            unit.setDirectorPosition(head);
            // Flushing writes all rows, and clearing detaches them, so the exporters build their
            // results from the database rather than from these objects.
            session.flush();
            session.clear();

            ConfigurationDtoOrgUnit unitDto = find(context.getBean(ConfigurationExportOrgUnits.class).exportConfiguration(),
                    dto -> dto.getSymbol().equals(unit.getSymbol()));
            ConfigurationDtoPosition clerkDto = find(context.getBean(ConfigurationExportPositions.class).exportConfiguration(),
                    dto -> dto.getSymbol().equals(clerk.getSymbol()));

            assertEquals("Unit", unitDto.getName());
            assertEquals(top.getSymbol(), unitDto.getHigherOrganizationalUnit().getSymbol());
            assertEquals(head.getSymbol(), unitDto.getDirectorPosition().getSymbol());
            assertEquals(head.getSymbol(), clerkDto.getHigherPosition().getSymbol());
            assertEquals(unit.getSymbol(), clerkDto.getOrganizationalUnit().getSymbol());
            // clerk has exactly one role, so the first exported role is it; it is expected by
            // package id and role id.
            assertEquals(role.getPackageId(), clerkDto.getRoles().getList().get(0).getPackageId());
            assertEquals("approver", clerkDto.getRoles().getList().get(0).getRoleId());
        });
    }

    @Test
    void aSubstitutionIsExportedByItsUsersNamesAndItsDates() {
        inRolledBackTransaction(session -> {
            // Random user names keep the lookup by substituted user unique.
            User away = new User("away-" + UUID.randomUUID());
            User stand = new User("stand-" + UUID.randomUUID());
            session.save(away);
            session.save(stand);
            Substitution substitution = new Substitution();
            substitution.setSubstituted(away);
            substitution.setSubstitute(stand);
            substitution.setProcessDefId("proc");
            // Only a start date is set, so the finish date should be exported empty.
            substitution.setStartDate(new LocalDateTime(2026, 1, 5, 8, 0));
            session.save(substitution);
            session.flush();
            session.clear();

            ConfigurationDtoSubstitution dto = find(context.getBean(ConfigurationExportSubstitutions.class).exportConfiguration(),
                    exported -> exported.getSubstituted().equals(away.getUserName()));

            assertEquals(stand.getUserName(), dto.getSubstitute());
            assertEquals("proc", dto.getProcessDefId());
            // Joda's toDate converts the local time in the default time zone, matching a Date
            // start date in the DTO.
            assertEquals(new LocalDateTime(2026, 1, 5, 8, 0).toDate(), dto.getStartDate());
            // No finish date or role was set, and both are expected as null.
            assertNull(dto.getFinishDate());
            assertNull(dto.getRole());
        });
    }
}
