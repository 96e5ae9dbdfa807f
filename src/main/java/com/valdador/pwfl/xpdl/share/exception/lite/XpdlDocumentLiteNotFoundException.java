/*
 * Signals that a process document lookup found nothing, carrying either a message or the requested
 * id.
 */
package com.valdador.pwfl.xpdl.share.exception.lite;

import com.valdador.pwfl.util.exception.ServiceException;

public class XpdlDocumentLiteNotFoundException extends ServiceException {

    private long id;

    public XpdlDocumentLiteNotFoundException(String message) {
        super(message);
    }

    /**
     * Unboxing into a primitive means a null id throws NullPointerException here; no message
     * reaches the superclass.
     */
    public XpdlDocumentLiteNotFoundException(Long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
