package com.valdador.pwfl.calendar.user;

/**
 * What a share of a user calendar grants.
 */
public enum UserCalendarSharePermissionLevel {
    VIEW_ONLY,
    ADD_EVENTS
}
