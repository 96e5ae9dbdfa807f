package com.valdador.pwfl.calendar.exception;

/**
 * Thrown when no user calendar has the given id or share link.
 */
public class UserCalendarNotFoundException extends RuntimeException {
    public UserCalendarNotFoundException(String message) {
        super(message);
    }
}
