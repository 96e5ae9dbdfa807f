package com.valdador.pwfl.calendar.user;

/**
 * What a given user may do with a user calendar, from its owner down to no access.
 */
public enum UserCalendarAccessLevel {
    OWNED,
    ADD_EVENTS,
    VIEW_ONLY,
    NONE
}
