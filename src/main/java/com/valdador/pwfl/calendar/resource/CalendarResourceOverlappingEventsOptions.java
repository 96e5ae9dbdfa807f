package com.valdador.pwfl.calendar.resource;

/**
 * Whether a calendar resource may be booked by events whose times overlap.
 */
public enum CalendarResourceOverlappingEventsOptions {
    ALWAYS,
    NEVER
}
