package com.valdador.pwfl.administration.authentication.googleApi;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a test of a Google configuration on the drive, with the error where it failed.
 */
@Getter
@AllArgsConstructor
public class GoogleApiConnectionResult {

    private final boolean success;

    private final String message;

    public static GoogleApiConnectionResult error(String message) {
        return new GoogleApiConnectionResult(false, message);
    }
}
