package com.valdador.pwfl.calendar;

/**
 * The kinds of calendar; each has its own services, picked by this type.
 */
public enum CalendarType {
    DEFAULT,
    USER,
    VIEW,
    PROCESS,
    EXTERNAL
}
