package com.valdador.pwfl.calendar.process;

/**
 * How a criterion compares the variable with its value.
 */
public enum ProcessCalendarCriteriaOperator {
    EQUAL,
    NOT_EQUAL
}
