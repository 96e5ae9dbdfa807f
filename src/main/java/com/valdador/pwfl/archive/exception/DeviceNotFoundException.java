package com.valdador.pwfl.archive.exception;

/**
 * Unchecked refusal of an archive operation; the message tells the user why.
 */
public class DeviceNotFoundException extends RuntimeException {
    public DeviceNotFoundException(String message) {
        super(message);
    }
}
