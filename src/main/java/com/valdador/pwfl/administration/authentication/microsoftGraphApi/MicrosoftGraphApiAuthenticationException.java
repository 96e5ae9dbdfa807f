package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A Microsoft Graph configuration that cannot be stored or removed, with the translated reason.
 */
public class MicrosoftGraphApiAuthenticationException extends ServiceException {

    public MicrosoftGraphApiAuthenticationException(String message) {
        super(message);
    }
}
