/*
 * Wraps a process's String id as its own reservation-domain type.
 */
package com.valdador.pwfl.calendar.processReservation.domain;

public record ProcessId(String processId) {
}
