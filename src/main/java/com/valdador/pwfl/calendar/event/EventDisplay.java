package com.valdador.pwfl.calendar.event;

/**
 * How an event is shown: OCCUPIED marks time that a resource is held.
 */
public enum EventDisplay {
    OCCUPIED
}
