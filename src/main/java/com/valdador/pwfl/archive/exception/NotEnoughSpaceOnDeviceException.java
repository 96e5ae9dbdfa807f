package com.valdador.pwfl.archive.exception;

/**
 * Unchecked refusal of an archive operation; the message tells the user why.
 */
public class NotEnoughSpaceOnDeviceException extends RuntimeException {
    public NotEnoughSpaceOnDeviceException(String message) {
        super(message);
    }
}
