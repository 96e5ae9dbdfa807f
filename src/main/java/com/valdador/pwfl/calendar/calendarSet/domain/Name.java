/*
 * Wraps the name string of a calendar set.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

public record Name(String name) {
}
