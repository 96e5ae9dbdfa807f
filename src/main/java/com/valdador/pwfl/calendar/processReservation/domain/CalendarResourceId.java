/*
 * Wraps the Long id of a calendar resource as its own reservation-domain type.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

public record CalendarResourceId(Long id) {
}
