package com.valdador.pwfl.calendar.event;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * An event read from an external calendar's iCalendar feed.
 */
@SuperBuilder
@Getter
@Setter
public class ExternalCalendarEvent extends Event {
    /**
     * The RFC 5545 RRULE of a repeating event, or null.
     */
    private String recurrencePattern;
}
