/*
 * Saves a daily event that occurs three times, excludes its second occurrence through
 * RecurrenceEventExclusionService, then expands the series with EventRruleHelper over the month.
 * Only the first and third occurrences are expected to remain. The exclusion is stored and can be
 * read back by event id. An exclusion from a user other than the owner is refused with its own
 * exception, and so is one that lacks its times.
 */
package com.valdador.pwfl.calendar.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.CalendarTestContext;
import com.valdador.pwfl.calendar.DefaultCalendar;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class RecurrenceEventExclusionServiceTest {

    @Test
    void anExcludedOccurrenceLeavesTheSeriesAndOnlyTheOwnerMayExcludeOne() {
        try (AnnotationConfigApplicationContext context = CalendarTestContext.start("com.valdador.pwfl.calendar.event")) {
            RecurrenceEventExclusionService service = context.getBean(RecurrenceEventExclusionService.class);
            User owner = CalendarTestContext.user(context);
            // FREQ=DAILY;COUNT=3 gives three daily occurrences from the first day, each lasting
            // the same 30 minutes as the span from start to end.
            UserCalendarEventEntity daily = UserCalendarEventEntity.builder().name("Daily").owner(owner)
                    .startDateTimeUTC(LocalDateTime.of(2026, 4, 1, 8, 0)).endDateTimeUTC(LocalDateTime.of(2026, 4, 1, 8, 30))
                    .durationMinutes(30L).recurrencePattern("FREQ=DAILY;COUNT=3").build();
            // The event is saved and committed first, so it has the id that the exclusion and the
            // series refer to.
            CalendarTestContext.transaction(context).executeWithoutResult(status -> context.getBean(UserCalendarEventEntityDao.class).save(daily));

            // The exclusion has the same time of day and length as the second occurrence, and the
            // expansion is then expected to skip that day.
            service.createRecurrenceEventExclusion(owner, RecurrenceEventExclusion.builder().eventId(daily.getId())
                    .startDateTimeUTC(LocalDateTime.of(2026, 4, 2, 8, 0)).endDateTimeUTC(LocalDateTime.of(2026, 4, 2, 8, 30)).build());
            // handleRecurrenceEvents takes UserCalendarEvent objects, so the series is rebuilt
            // here with the stored id and the same recurrence definition.
            UserCalendarEvent series = UserCalendarEvent.builder().id(daily.getId()).title("Daily").owner(owner).calendar(new DefaultCalendar(owner))
                    .startDateTimeUTC(daily.getStartDateTimeUTC()).endDateTimeUTC(daily.getEndDateTimeUTC())
                    .recurrenceDefinition(new RecurrenceDefinition(30L, "FREQ=DAILY;COUNT=3")).build();
            List<UserCalendarEvent> occurrences = CalendarTestContext.transaction(context).execute(status -> context.getBean(EventRruleHelper.class)
                    .handleRecurrenceEvents(List.of(series), OffsetDateTime.of(2026, 4, 1, 0, 0, 0, 0, ZoneOffset.UTC),
                            OffsetDateTime.of(2026, 4, 30, 0, 0, 0, 0, ZoneOffset.UTC)));

            // The days of the month of the remaining starts: the first and the third, since the
            // second was excluded.
            assertEquals(List.of(1, 3), occurrences.stream().map(event -> event.getStartDateTimeUTC().getDayOfMonth()).toList());
            assertEquals(1, service.getRecurrenceEventExclusionsForEvent(daily.getId()).size());
            // The intruder is a new user that has not been saved, so it is not the event's owner.
            assertThrows(UnauthorizedEventOperationException.class, () -> service.createRecurrenceEventExclusion(new User("intruder"),
                    RecurrenceEventExclusion.builder().eventId(daily.getId()).startDateTimeUTC(LocalDateTime.now()).endDateTimeUTC(LocalDateTime.now()).build()));
            // An exclusion with an event id but no start or end fails with EmptyPropertyException.
            assertThrows(EmptyPropertyException.class, () -> service.createRecurrenceEventExclusion(owner,
                    RecurrenceEventExclusion.builder().eventId(daily.getId()).build()));
        }
    }
}
