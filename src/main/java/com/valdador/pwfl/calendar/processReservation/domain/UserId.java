package com.valdador.pwfl.calendar.processReservation.domain;

/**
 * A user, by user name.
 */
public record UserId(String userId) {
}
