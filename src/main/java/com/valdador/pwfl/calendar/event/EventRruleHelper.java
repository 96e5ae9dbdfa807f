/*
 * Expands repeating user calendar events into concrete occurrences for a requested interval,
 * working in UTC throughout. handleRecurrenceEvents walks the list, keeping plain events and
 * replacing each repeating one with what getOccurrences builds. getOccurrences parses the RRULE,
 * fixes each occurrence's length, loads the excluded start times from the exclusion DAO and walks
 * the rule forward from the event's own start. Each kept occurrence becomes a new
 * UserCalendarEvent made by occurrence().
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.calendar.Period;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;
import org.springframework.stereotype.Component;

/**
 * Turns repeating events into their occurrences within an interval.
 */
@Component
@RequiredArgsConstructor
public class EventRruleHelper {

    /**
     * The rule iterator runs in UTC, so its millisecond values convert back to the same UTC
     * wall-clock times that are stored.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Source of the start times of occurrences that were removed from a repeating event.
     */
    private final RecurrenceEventExclusionEntityDao recurrenceEventExclusionDao;

    /**
     * Events that do not repeat pass as they are. A repeating event becomes one event per
     * occurrence that touches the interval, less the occurrences excluded for it; each occurrence
     * keeps the event's id and lasts the definition's minutes. Without both bounds nothing is
     * expanded, as an iCalendar feed carries the rule itself.
     */
    public List<UserCalendarEvent> handleRecurrenceEvents(List<UserCalendarEvent> events, @Nullable OffsetDateTime fromDateTime,
                                                          @Nullable OffsetDateTime toDateTime) {
        // The same list instance comes back unexpanded, and plain events in it are not filtered
        // either.
        if (fromDateTime == null || toDateTime == null) {
            return events;
        }
        // Both bounds become UTC wall-clock times; for example 12:00+02:00 becomes 10:00. The
        // interval is timed, never all-day.
        Period interval = new Period(false, toUtc(fromDateTime), toUtc(toDateTime));
        List<UserCalendarEvent> result = new ArrayList<>();
        for (UserCalendarEvent event : events) {
            // Plain events are passed on without an overlap check; the DAO query has already
            // limited them to the interval.
            if (event.getRecurrenceDefinition() == null) {
                result.add(event);
            } else {
                result.addAll(getOccurrences(event, interval));
            }
        }
        return result;
    }

    private List<UserCalendarEvent> getOccurrences(UserCalendarEvent event, Period interval) {
        RecurrenceDefinition definition = event.getRecurrenceDefinition();
        RecurrenceRule rule;
        try {
            rule = new RecurrenceRule(definition.recurrencePattern());
        } catch (InvalidRecurrenceRuleException e) {
            // A bad pattern on any one event aborts the whole call instead of skipping that event.
            throw new IllegalArgumentException("Invalid recurrence pattern: " + definition.recurrencePattern(), e);
        }
        // A definition of 90 minutes makes an occurrence starting at 09:00 end at 10:30. Without
        // minutes, each occurrence copies the span of the stored start and end.
        Duration duration = definition.durationMinutes() != null
                ? Duration.ofMinutes(definition.durationMinutes())
                : Duration.between(event.getStartDateTimeUTC(), event.getEndDateTimeUTC());
        // An event without an id has nothing stored to exclude. Excluded starts must equal an
        // occurrence start exactly to remove it.
        Set<LocalDateTime> excludedStarts = event.getId() == null ? Set.of() : recurrenceEventExclusionDao.findByEventId(event.getId()).stream()
                .map(RecurrenceEventExclusionEntity::getStartDateTimeUTC)
                .collect(Collectors.toSet());

        List<UserCalendarEvent> occurrences = new ArrayList<>();
        // Iteration begins at the event's first start. Occurrences before the interval are still
        // walked and dropped, so the cost grows with the event's age.
        RecurrenceRuleIterator iterator = rule.iterator(toMillis(event.getStartDateTimeUTC()), UTC);
        while (iterator.hasNext()) {
            LocalDateTime start = LocalDateTime.ofInstant(Instant.ofEpochMilli(iterator.nextMillis()), ZoneOffset.UTC);
            // A rule with no COUNT or UNTIL never runs out, so this break is what ends the loop.
            // An occurrence starting exactly at the interval end is still checked, but it fails
            // the overlap test unless it is all-day.
            if (start.isAfter(interval.endDateTimeUtc())) {
                break;
            }
            LocalDateTime end = start.plus(duration);
            // An all-day occurrence is widened to whole days. So one starting at 00:00 on the
            // interval's last day overlaps an interval ending at 10:00.
            if (!excludedStarts.contains(start) && new Period(event.isAllDay(), start, end).overlaps(interval)) {
                occurrences.add(occurrence(event, start, end));
            }
        }
        return occurrences;
    }

    /**
     * Every occurrence keeps the repeating event's id, so one id can appear many times in the
     * result.
     */
    private static UserCalendarEvent occurrence(UserCalendarEvent event, LocalDateTime start, LocalDateTime end) {
        return UserCalendarEvent.builder()
                .id(event.getId())
                .title(event.getTitle())
                .description(event.getDescription())
                .allDay(event.isAllDay())
                .startDateTimeUTC(start)
                .endDateTimeUTC(end)
                .timeZone(event.getTimeZone())
                .calendar(event.getCalendar())
                .owner(event.getOwner())
                .recurrenceDefinition(event.getRecurrenceDefinition())
                .participants(event.getParticipants())
                .resourceIds(event.getResourceIds())
                .cancelled(event.isCancelled())
                .build();
    }

    private static LocalDateTime toUtc(OffsetDateTime dateTime) {
        return dateTime.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    /**
     * Reads the wall-clock value as UTC; 10:00 becomes the epoch millisecond of 10:00Z.
     */
    private static long toMillis(LocalDateTime utc) {
        return utc.toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
