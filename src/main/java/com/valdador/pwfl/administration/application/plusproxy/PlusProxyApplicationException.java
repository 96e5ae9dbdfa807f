package com.valdador.pwfl.administration.application.plusproxy;

/**
 * A configuration of the proxy application that cannot be saved, with the message to show.
 */
public class PlusProxyApplicationException extends RuntimeException {

    public PlusProxyApplicationException(String message) {
        super(message);
    }
}
