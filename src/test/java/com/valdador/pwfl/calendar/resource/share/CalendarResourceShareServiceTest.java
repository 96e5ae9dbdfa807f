/*
 * Boots the root context and stores a user group and three users, one of them a member of the
 * group. It builds a two-level resource group tree with a room at the bottom, then shares the room
 * once with a user at the top group and once with the user group. Access checks then run for the
 * member, the user shared at the top, a user with no share and a name with no user, and two
 * invalid shares are refused.
 */
package com.valdador.pwfl.calendar.resource.share;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntityDao;
import com.valdador.pwfl.calendar.resource.CalendarResourceOverlappingEventsOptions;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;

import java.util.UUID;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Who may book a calendar resource, through the root context's share and resource group services:
 * a user it is shared with through a resource group above it, a member of a user group it is
 * shared with, and no one else; a share names one user or one group.
 */
class CalendarResourceShareServiceTest {

    @Test
    void accessThroughResourceGroupsAndUserGroups() {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
            // One random id suffixes every name so that runs do not clash.
            String id = UUID.randomUUID().toString();
            UserGroup team = new UserGroup("team-" + id);
            transaction.executeWithoutResult(status -> {
                // The group is saved first, through the current Hibernate session, so the member
                // saved next can refer to it.
                root.getBean(SessionFactory.class).getCurrentSession().save(team);
                User member = new User("member-" + id, "secret");
                member.getGroups().add(team);
                UserDao users = root.getBean(UserDao.class);
                users.save(member);
                users.save(new User("anna-" + id, "secret"));
                users.save(new User("stranger-" + id, "secret"));
            });
            CalendarResourceGroupService groups = root.getBean(CalendarResourceGroupService.class);
            CalendarResourceShareService shares = root.getBean(CalendarResourceShareService.class);
            CalendarResourceGroup building = groups.createCalendarResourceGroup(CalendarResourceGroup.builder().name("Building " + id).build());
            // The floor's parent is the building, so a share on the building reaches the room two
            // levels down.
            CalendarResourceGroup floor = groups.createCalendarResourceGroup(
                    CalendarResourceGroup.builder().name("Floor " + id).parentResourceGroupId(building.getId()).build());
            Long room = transaction.execute(status -> root.getBean(CalendarResourceEntityDao.class).save(CalendarResourceEntity.builder()
                    .name("Room " + id).allowOverlappingEvents(CalendarResourceOverlappingEventsOptions.NEVER)
                    .resourceGroup(root.getBean(CalendarResourceGroupEntityDao.class).get(floor.getId())).build()));

            shares.createCalendarResourceShare(CalendarResourceShare.builder().username("anna-" + id).resourceGroupId(building.getId()).build());
            shares.createCalendarResourceShare(CalendarResourceShare.builder().group("team-" + id).resourceId(room).build());

            // Anna is let in only through the building share, which reaches the room through its
            // floor.
            assertTrue(shares.hasAccessToResource("anna-" + id, room));
            // The member has no share of his own; his access comes from the team's share of the
            // room.
            assertTrue(shares.hasAccessToResource("member-" + id, room));
            assertFalse(shares.hasAccessToResource("stranger-" + id, room));
            // A name with no user behind it yields false here rather than an exception, unlike
            // creating a share for it below.
            assertFalse(shares.hasAccessToResource("nobody-" + id, room));

            // A share that names both a user and a group is rejected.
            assertThrows(IllegalArgumentException.class, () -> shares.createCalendarResourceShare(
                    CalendarResourceShare.builder().username("anna-" + id).group("team-" + id).resourceId(room).build()));
            assertThrows(UserNotFoundException.class, () -> shares.createCalendarResourceShare(
                    CalendarResourceShare.builder().username("nobody-" + id).resourceId(room).build()));
        } finally {
            // The stored users, groups and shares stay in place; only the context is closed.
            root.close();
        }
    }
}
