/*
 * Starts one calendar test context for the whole class and tests the user calendar service against
 * it. The first test creates a calendar, adds a weekly event through the event DAO, reads the
 * occurrences within a window, lists the owner's calendars and exports the calendar through a
 * share link. The second test checks that another user is kept out and that a blank name is
 * refused.
 */
package com.valdador.pwfl.calendar.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

class UserCalendarServiceTest {

    /**
     * Shared by both tests; start sets it once and stop closes it.
     */
    private static AnnotationConfigApplicationContext context;
    private static UserCalendarService service;
    private static TransactionTemplate transaction;

    @BeforeAll
    static void start() {
        context = CalendarTestContext.start("com.valdador.pwfl.calendar.user", "com.valdador.pwfl.calendar.event", "com.valdador.pwfl.calendar.support");
        service = context.getBean(UserCalendarService.class);
        transaction = CalendarTestContext.transaction(context);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * Each call yields another user, so the tests never share an owner.
     */
    private static User user() {
        return CalendarTestContext.user(context);
    }

    @Test
    void theOwnerSeesTheWeeklyEventsOfHisCalendarAndItsFeed() {
        User owner = user();
        // The padded name is stored trimmed, as the assertion on the name shows.
        UserCalendar created = transaction.execute(status -> (UserCalendar) service.createCalendar(UserCalendar.builder().name(" Team ").owner(owner).build()));
        transaction.executeWithoutResult(status -> context.getBean(UserCalendarEventEntityDao.class).save(UserCalendarEventEntity.builder()
                .name("Stand-up").owner(owner).calendar(service.get(created.getId()))
                .startDateTimeUTC(LocalDateTime.of(2026, 1, 5, 9, 0)).endDateTimeUTC(LocalDateTime.of(2026, 1, 5, 9, 15))
                .durationMinutes(15L).recurrencePattern("FREQ=WEEKLY;COUNT=10").build()));

        // The series' first occurrence lies before the window start, the next three fall inside
        // it, and the one after those lies past the window end. So three starts come back,
        // although the rule allows ten.
        var events = service.getEventsForCalendarByInterval(created.getId(), owner,
                OffsetDateTime.of(2026, 1, 10, 0, 0, 0, 0, ZoneOffset.UTC), OffsetDateTime.of(2026, 1, 31, 0, 0, 0, 0, ZoneOffset.UTC));

        assertEquals("Team", created.getName());
        assertEquals(List.of(LocalDateTime.of(2026, 1, 12, 9, 0), LocalDateTime.of(2026, 1, 19, 9, 0), LocalDateTime.of(2026, 1, 26, 9, 0)),
                events.stream().map(event -> event.getStartDateTimeUTC()).toList());
        // The owner is new, so this calendar is the only entry, and it is marked as his own.
        assertEquals(UserCalendarAccessLevel.OWNED, ((UserCalendar) service.getCalendars(owner).get(0)).getAccessLevel());
        // Generating the link and building the feed each run in a transaction; the feed is found
        // by the link id alone, with no user given.
        String shareLinkId = transaction.execute(status -> service.generateShareLink(created.getId(), owner));
        // The exported text carries the event's recurrence rule as written.
        assertTrue(transaction.execute(status -> service.buildIcalCalendar(shareLinkId)).toString().contains("RRULE:FREQ=WEEKLY;COUNT=10"));
    }

    @Test
    void anotherUserMayNeitherSeeNorDeleteTheCalendarAndANamelessCalendarIsRefused() {
        User owner = user();
        User stranger = user();
        UserCalendar created = transaction.execute(status -> (UserCalendar) service.createCalendar(UserCalendar.builder().name("Private").owner(owner).build()));

        assertThrows(UnauthorizedCalendarOperationException.class, () -> service.getCalendar(created.getId(), stranger));
        assertThrows(UnauthorizedCalendarOperationException.class, () -> service.deleteCalendar(created.getId(), stranger));
        // The stranger's list holds none of the owner's calendars.
        assertTrue(service.getCalendars(stranger).isEmpty());
        // A name made only of a space counts as empty, in line with the trimming above.
        assertThrows(EmptyPropertyCalendarException.class, () -> service.createCalendar(UserCalendar.builder().name(" ").owner(owner).build()));
    }
}
