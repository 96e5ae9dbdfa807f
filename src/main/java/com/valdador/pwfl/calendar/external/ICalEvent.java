/*
 * Turns one VEVENT of a parsed feed into plain UTC values, which the mapper stores as an event. A
 * start with no time of day marks an all-day event. Times are normalised to UTC, and a repeat rule
 * is kept as raw text without being expanded.
 */
package com.valdador.pwfl.calendar.external;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import lombok.Builder;
import lombok.Getter;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * One event of an iCalendar feed, in UTC; an all-day event ends on its last day.
 */
@Getter
@Builder
class ICalEvent {
    private final String name;
    private final String description;
    private final LocalDateTime startDateTimeUTC;
    private final LocalDateTime endDateTimeUTC;
    private final boolean allDay;
    private final String timeZone;
    /**
     * The raw RRULE value, or null for a single event.
     */
    private final String recurrencePattern;

    /**
     * An event without an end lasts its DURATION, or no time; a date-only end is exclusive in the
     * feed.
     */
    static ICalEvent of(VEvent vEvent) {
        // A date-only start marks the event as all-day, and the end is then read as a date too.
        boolean allDay = !(vEvent.getStartDate().getDate() instanceof DateTime);
        LocalDateTime start = toUtc(vEvent.getStartDate().getDate(), allDay);
        // getEndDate(true) derives the end from DURATION when DTEND is missing; with neither, the
        // event ends when it starts.
        LocalDateTime end = vEvent.getEndDate(true) == null ? start : toUtc(vEvent.getEndDate(true).getDate(), allDay);
        // A feed's date-only end is exclusive: a one-day event on day D ends at D+1 and is stored
        // as D to D. An end equal to the start is left unchanged.
        if (allDay && end.isAfter(start)) {
            end = end.minusDays(1);
        }
        Property rrule = vEvent.getProperty(Property.RRULE);
        return ICalEvent.builder()
                .name(vEvent.getSummary() == null ? null : vEvent.getSummary().getValue())
                .description(vEvent.getDescription() == null ? null : vEvent.getDescription().getValue())
                .startDateTimeUTC(start)
                .endDateTimeUTC(end)
                .allDay(allDay)
                .timeZone(vEvent.getStartDate().getTimeZone() == null ? null : vEvent.getStartDate().getTimeZone().getID())
                .recurrencePattern(rrule == null ? null : rrule.getValue())
                .build();
    }

    private static LocalDateTime toUtc(net.fortuna.ical4j.model.Date date, boolean allDay) {
        // All-day dates are parsed from their yyyyMMdd text as midnight, with no zone shift. Timed
        // values go through their instant, so a time with a TZID or a Z suffix becomes UTC.
        return allDay
                ? LocalDate.parse(date.toString(), DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay()
                : LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC);
    }
}
