package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The outcome of a test of a Microsoft Graph configuration: the checks that passed and those that
 * failed, or the errors that stopped it.
 */
@Getter
@AllArgsConstructor
public class MicrosoftGraphApiConnectionResult {

    private final boolean success;

    private final List<String> successMessages;

    private final List<String> failedMessages;

    private final List<String> errorMessages;

    public static MicrosoftGraphApiConnectionResult error(String message) {
        return new MicrosoftGraphApiConnectionResult(false, null, null, List.of(String.valueOf(message)));
    }
}
