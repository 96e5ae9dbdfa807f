package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A OneDrive application that cannot be stored, with the translated reason.
 */
public class OneDriveApplicationException extends ServiceException {

    public OneDriveApplicationException(String message) {
        super(message);
    }
}
