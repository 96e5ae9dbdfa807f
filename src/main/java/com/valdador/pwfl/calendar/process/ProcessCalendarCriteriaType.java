package com.valdador.pwfl.calendar.process;

/**
 * What a process calendar's criterion tests: a process variable.
 */
public enum ProcessCalendarCriteriaType {
    VARIABLE
}
