package com.valdador.pwfl.calendar.calendarSet.domain;

/**
 * The owner of a set, by user name.
 */
public record Owner(String userId) {
}
