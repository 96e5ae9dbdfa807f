package com.valdador.pwfl.administration.application.plusproxy;

/**
 * No proxy application is configured under the given id (or as the default one).
 */
public class PlusProxyApplicationNotFoundException extends RuntimeException {

    public PlusProxyApplicationNotFoundException(String id) {
        super("Plus proxy application not found: " + id);
    }
}
