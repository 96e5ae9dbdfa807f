package com.valdador.pwfl.calendar.process;

/**
 * Whether users may start a process of the calendar's definition from the calendar.
 */
public enum ProcessCreateType {
    DISABLED,
    ENABLED
}
