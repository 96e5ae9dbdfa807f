package com.valdador.pwfl.calendar.processReservation.exception;

/**
 * Thrown when a reservation names a process that does not exist.
 */
public class ProcessDoesNotExistException extends RuntimeException {
    public ProcessDoesNotExistException(String processId) {
        super("Process [%s] does not exist".formatted(processId));
    }
}
