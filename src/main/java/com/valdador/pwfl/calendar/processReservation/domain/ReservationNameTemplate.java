package com.valdador.pwfl.calendar.processReservation.domain;

/**
 * The reservation's title, in which ${variableId} stands for the value of a process variable.
 */
public record ReservationNameTemplate(String nameTemplate) {
}
