package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A Google configuration that cannot be stored, with the translated reason.
 */
public class GoogleApiAuthenticationException extends ServiceException {

    public GoogleApiAuthenticationException(String message) {
        super(message);
    }
}
