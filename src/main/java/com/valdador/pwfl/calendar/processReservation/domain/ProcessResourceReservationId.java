/*
 * Wraps a stored reservation's Long id as its own domain type.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

public record ProcessResourceReservationId(Long id) {
}
