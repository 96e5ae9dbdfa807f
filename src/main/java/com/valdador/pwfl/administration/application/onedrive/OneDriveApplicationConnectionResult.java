package com.valdador.pwfl.administration.application.onedrive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The steps of a test of a OneDrive application that passed and those that failed.
 */
@Getter
@AllArgsConstructor
public class OneDriveApplicationConnectionResult {

    private final List<String> successMessages;

    private final List<String> errorMessages;

    public static OneDriveApplicationConnectionResult error(String message) {
        return new OneDriveApplicationConnectionResult(List.of(), List.of(String.valueOf(message)));
    }

    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }
}
