package com.valdador.pwfl.calendar.event;

/**
 * How an event repeats: an RFC 5545 RRULE and the length of each occurrence.
 */
public record RecurrenceDefinition(Long durationMinutes, String recurrencePattern) {
}
