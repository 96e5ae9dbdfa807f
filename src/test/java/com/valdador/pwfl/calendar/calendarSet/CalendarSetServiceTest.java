/*
 * Starts the full root context from applicationContext.xml, saves two new users and gives each one
 * a calendar. It then takes one set through creation, lookup, a refused foreign calendar, a
 * refused update, sharing and deletion. Each service call runs in its own TransactionTemplate
 * call, so every step commits or rolls back by itself, and later steps see only what earlier ones
 * committed. The finally block closes the context whatever the outcome.
 */
package com.valdador.pwfl.calendar.calendarSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarId;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.Calendars;
import com.valdador.pwfl.calendar.calendarSet.domain.Name;
import com.valdador.pwfl.calendar.calendarSet.domain.Owner;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.exception.UnauthorizedCalendarSetOperationException;
import com.valdador.pwfl.calendar.calendarSet.share.CalendarSetShareService;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Calendar sets and their shares through the root context's services: a set gathers its owner's
 * calendars, never another user's; only the owner changes it or shares it, and not with himself.
 */
class CalendarSetServiceTest {

    @Test
    void setsOfOwnCalendarsSharedByTheirOwner() {
        // The finally block below closes this context, so a failing assertion does not leave it
        // open.
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
            // One random id suffixes both user names, so repeated runs against the same database
            // get fresh names.
            String id = UUID.randomUUID().toString();
            User owner = new User("owner-" + id, "secret");
            User other = new User("other-" + id, "secret");
            // Both users are saved and committed before any calendar refers to them.
            transaction.executeWithoutResult(status -> {
                root.getBean(UserDao.class).save(owner);
                root.getBean(UserDao.class).save(other);
            });
            UserCalendarService userCalendars = root.getBean(UserCalendarService.class);
            // Each calendar gets a different owner, so the other user's calendar can test the
            // ownership check when a set is created.
            UserCalendar own = transaction.execute(status -> (UserCalendar) userCalendars.createCalendar(UserCalendar.builder().name("Team").owner(owner).build()));
            UserCalendar foreign = transaction.execute(status -> (UserCalendar) userCalendars.createCalendar(UserCalendar.builder().name("Private").owner(other).build()));
            CalendarSetService sets = root.getBean(CalendarSetService.class);
            CalendarSetShareService shares = root.getBean(CalendarSetShareService.class);

            // The set lists only the owner's own calendar, referred to by its id and the USER
            // type.
            CalendarSet work = transaction.execute(status -> sets.createCalendarSet(new CalendarSet(new Name("Work"), new Owner(owner.getUserName()),
                    new Calendars(List.of(new CalendarId(own.getId(), CalendarType.USER))), Optional.empty())));
            // Maps the owner's sets to their names; exactly one, Work, is expected.
            assertEquals(List.of("Work"), transaction.execute(status -> sets.getCalendarSetsForUser(owner)).stream().map(set -> set.name().name()).toList());
            assertEquals(Boolean.TRUE, transaction.execute(status -> sets.hasCalendarSetWithCalendar(new CalendarId(own.getId(), CalendarType.USER), owner)));
            // A set that names the owner but lists the other user's calendar is expected to fail
            // with the calendar-level UnauthorizedCalendarOperationException, not the set-level
            // one.
            assertThrows(UnauthorizedCalendarOperationException.class, () -> transaction.execute(status -> sets.createCalendarSet(
                    new CalendarSet(new Name("Stolen"), new Owner(owner.getUserName()),
                            new Calendars(List.of(new CalendarId(foreign.getId(), CalendarType.USER))), Optional.empty()))));
            // An update by the other user fails with the set-level exception.
            assertThrows(UnauthorizedCalendarSetOperationException.class, () -> transaction.execute(status -> sets.updateCalendarSet(work.id(), other, work)));

            // The share names its recipient by user name through the share package's own User
            // type, which is a different type from the administration User.
            transaction.execute(status -> shares.createCalendarSetShare(new CalendarSetShare(work.id(),
                    new com.valdador.pwfl.calendar.calendarSet.domain.share.User(other.getUserName())), owner));
            // The owner sees the one share just created.
            assertEquals(1, transaction.execute(status -> shares.getSharesForCalendarSet(work.id(), owner)).size());
            // again, or with the owner himself, or by another user: refused
            assertThrows(IllegalArgumentException.class, () -> transaction.execute(status -> shares.createCalendarSetShare(new CalendarSetShare(work.id(),
                    new com.valdador.pwfl.calendar.calendarSet.domain.share.User(other.getUserName())), owner)));
            assertThrows(IllegalArgumentException.class, () -> transaction.execute(status -> shares.createCalendarSetShare(new CalendarSetShare(work.id(),
                    new com.valdador.pwfl.calendar.calendarSet.domain.share.User(owner.getUserName())), owner)));
            // Even the user the set is shared with may not list its shares.
            assertThrows(UnauthorizedCalendarSetOperationException.class, () -> transaction.execute(status -> shares.getSharesForCalendarSet(work.id(), other)));

            // After the owner deletes the set, the owner has no sets left.
            transaction.executeWithoutResult(status -> sets.deleteCalendarSet(work.id(), owner));
            assertTrue(transaction.execute(status -> sets.getCalendarSetsForUser(owner)).isEmpty());
        } finally {
            root.close();
        }
    }
}
