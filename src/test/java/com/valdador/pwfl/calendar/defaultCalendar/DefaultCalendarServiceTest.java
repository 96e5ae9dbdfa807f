/*
 * Builds a calendar context from four calendar packages, saves two users and three events in one
 * transaction, then reads each user's default calendar over a 28-day window. The owner sees all
 * three own events, the cancelled one included. The guest sees only the invitation he accepted,
 * and the declined invitation to the cancelled event is left out. The guest's event still reports
 * the owner's calendar. Last, the share link is generated twice and gives the same id, and the
 * iCalendar built for that id contains the accepted event's summary.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.defaultCalendar.api.DefaultCalendarService;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.UserCalendarEvent;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntityDao;
import com.valdador.pwfl.calendar.user.UserCalendarEventParticipantEntity;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

class DefaultCalendarServiceTest {

    @Test
    void theDefaultCalendarHoldsOwnEventsAndInvitationsButNotCancelledDeclinedOnes() {
        // start leaves the event notification classes out of the scan; the try-with-resources
        // block closes the context.
        try (AnnotationConfigApplicationContext context = CalendarTestContext.start("com.valdador.pwfl.calendar.defaultCalendar",
                "com.valdador.pwfl.calendar.user", "com.valdador.pwfl.calendar.event", "com.valdador.pwfl.calendar.support")) {
            DefaultCalendarService service = context.getBean(DefaultCalendarService.class);
            TransactionTemplate transaction = CalendarTestContext.transaction(context);
            User owner = CalendarTestContext.user(context);
            User guest = CalendarTestContext.user(context);
            // All three events and their participants are saved in one transaction, which gives
            // the current session that event needs.
            transaction.executeWithoutResult(status -> {
                event(context, "Own", owner, false, null, null);
                event(context, "Invited", owner, false, guest, EventInvitationStatus.ACCEPTED);
                event(context, "Called off", owner, true, guest, EventInvitationStatus.DECLINED);
            });
            // The window starts at the beginning of the month and runs 28 days, which covers the
            // hour in UTC that all three events share.
            OffsetDateTime from = OffsetDateTime.of(2026, 2, 1, 0, 0, 0, 0, ZoneOffset.UTC);

            var ownerEvents = service.getEventsForCalendarByInterval(owner, from, from.plusDays(28));
            var guestEvents = service.getEventsForCalendarByInterval(guest, from, from.plusDays(28));

            // All three of the owner's events come back, the cancelled one included.
            assertEquals(3, ownerEvents.size());
            // Joining the titles makes any extra event show up by name in the failure; only
            // Invited is expected.
            assertEquals("Invited", guestEvents.stream().map(UserCalendarEvent::getTitle).reduce("", String::concat));
            assertEquals(owner.getUserName(), guestEvents.get(0).getCalendar().getOwner().getUserName());
            String shareLinkId = service.generateShareLink(guest);
            // A second call returns the same id, so the link is reused rather than made anew for
            // this user.
            assertEquals(shareLinkId, service.generateShareLink(guest));
            assertTrue(service.buildIcalCalendar(shareLinkId).toString().contains("SUMMARY:Invited"));
        }
    }

    /**
     * Saves an event owned by owner, always at the same hour on the same day. When guest is given,
     * it also saves a participant row for guest with the given status. It uses the current
     * session, so it has to run inside a transaction.
     */
    private static void event(AnnotationConfigApplicationContext context, String name, User owner, boolean cancelled, User guest,
                              EventInvitationStatus status) {
        UserCalendarEventEntity event = UserCalendarEventEntity.builder().name(name).owner(owner).cancelled(cancelled)
                .startDateTimeUTC(LocalDateTime.of(2026, 2, 10, 10, 0)).endDateTimeUTC(LocalDateTime.of(2026, 2, 10, 11, 0)).build();
        context.getBean(UserCalendarEventEntityDao.class).save(event);
        // A null guest means an event with no participants, and the status is then not used.
        if (guest != null) {
            context.getBean(SessionFactory.class).getCurrentSession()
                    .save(UserCalendarEventParticipantEntity.builder().event(event).user(guest).status(status).build());
        }
    }
}
