/*
 * Choices for when repetition stops, carried in RruleDetailsDto with their until fields.
 */
package com.valdador.pwfl.calendar.event;

public enum RepeatUntilType {
    NEVER,
    UNTIL_DAY,
    UNTIL_AFTER
}
