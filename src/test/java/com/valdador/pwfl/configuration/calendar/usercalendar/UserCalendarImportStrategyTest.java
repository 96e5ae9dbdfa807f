/*
 * Imports user calendars into the full web root context and checks what is stored. The test
 * commits two users, creates one resource group, and builds a container holding a valid calendar
 * and one with an unknown owner. It runs the strategy and checks the audit entry. It then reads
 * the stored entity back for its owner, resource groups and shares. All names share one random id,
 * so runs against the same database do not collide.
 */
package com.valdador.pwfl.configuration.calendar.usercalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.calendar.CalendarImportStrategy;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The import of user calendars, through the user calendar strategy of the root context: a calendar
 * comes with its owner, the resource groups that exist and the valid shares; one whose owner is not
 * among the users is skipped.
 */
class UserCalendarImportStrategyTest {

    @Test
    void aUserCalendarIsImportedWithItsResourceGroupsAndValidShares() {
        // The root context is built from the web application XML and closed in finally, so it is
        // released even when an assertion throws.
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            String id = UUID.randomUUID().toString();
            TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
            User owner = new User("owner-" + id, "secret");
            User reader = new User("reader-" + id, "secret");
            // Both users are saved and committed in their own transaction before the import runs.
            transaction.executeWithoutResult(status -> {
                root.getBean(UserDao.class).save(owner);
                root.getBean(UserDao.class).save(reader);
            });
            // Only the "Rooms" group is created; the calendar also names "Cars", which is never
            // created, so the stored calendar is expected to hold only the rooms group id.
            CalendarResourceGroup rooms = root.getBean(CalendarResourceGroupService.class)
                    .createCalendarResourceGroup(CalendarResourceGroup.builder().name("Rooms " + id).build());

            ConfigurationDtoCalendarsContainer calendars = new ConfigurationDtoCalendarsContainer();
            // The reader gets two shares with different levels, and the test expects only the
            // ADD_EVENTS share to be stored.
            calendars.getUserCalendars().getList().add(calendar("Team " + id, owner.getUserName(), "Rooms " + id, "Cars " + id,
                    share(reader.getUserName(), "ADD_EVENTS"), share(reader.getUserName(), "EVERYTHING")));
            // This owner name is not in the user list passed to the strategy, so the calendar is
            // expected to be skipped.
            calendars.getUserCalendars().getList().add(calendar("Orphan " + id, "nobody-" + id));
            ConfigurationTransferAudit audit = new ConfigurationTransferAudit();
            CalendarImportStrategy strategy = root.getBean(UserCalendarImportStrategy.class);
            // The owner and the reader are the known users here; the second list is empty.
            strategy.importCalendars(calendars, List.of(owner, reader), List.of(), audit);

            // Only "Team" was imported, so the USER_CALENDARS audit parameter holds just that
            // calendar's name.
            assertEquals("Team " + id, audit.getParameters().get("USER_CALENDARS"));
            // getCurrentSession needs an active transaction, and the entity's associations are
            // read while that session is still open.
            transaction.executeWithoutResult(status -> {
                UserCalendarEntity imported = root.getBean(SessionFactory.class).getCurrentSession()
                        .createQuery("from UserCalendarEntity where name = :name", UserCalendarEntity.class)
                        .setParameter("name", "Team " + id).uniqueResult();
                assertEquals(owner.getUserName(), imported.getOwner().getUserName());
                assertEquals(List.of(rooms.getId()), imported.getResourceGroups().stream().map(CalendarResourceGroupEntity::getId).toList());
                assertEquals(List.of("ADD_EVENTS"), imported.getShares().stream().map(UserCalendarShareEntity::getPermissionLevel)
                        .map(Enum::name).toList());
            });
        } finally {
            root.close();
        }
    }

    /**
     * Each String in the varargs becomes a resource group name and each share DTO is added as a
     * share; other types are ignored. For example, ("Rooms", "Cars", s1, s2) gives groups [Rooms,
     * Cars] and shares [s1, s2]; with no varargs the group list is empty and no shares are added.
     */
    private static ConfigurationDtoUserCalendar calendar(String name, String owner, Object... groupsAndShares) {
        ConfigurationDtoUserCalendar calendar = new ConfigurationDtoUserCalendar();
        calendar.setName(name);
        calendar.setOwner(owner);
        calendar.setResourceGroups(Arrays.stream(groupsAndShares).filter(String.class::isInstance).map(String.class::cast).toList());
        // Shares are appended to the list the DTO already holds, because it exposes no setter for
        // it here.
        Arrays.stream(groupsAndShares).filter(ConfigurationDtoCalendarShare.class::isInstance)
                .forEach(share -> calendar.getShares().getList().add((ConfigurationDtoCalendarShare) share));
        return calendar;
    }

    /**
     * Builds a share DTO with the user name and the permission level as a string.
     */
    private static ConfigurationDtoCalendarShare share(String user, String permissionLevel) {
        ConfigurationDtoCalendarShare share = new ConfigurationDtoCalendarShare();
        share.setUser(user);
        share.setPermissionLevel(permissionLevel);
        return share;
    }
}
