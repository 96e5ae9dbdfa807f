package com.valdador.pwfl.impl.status;

/**
 * Sends a message on the progress of a long job to whoever follows it.
 */
public interface StatusService {

    void sendStatusUpdate(String message);
}
