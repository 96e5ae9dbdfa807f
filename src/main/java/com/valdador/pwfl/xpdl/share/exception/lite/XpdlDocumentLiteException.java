package com.valdador.pwfl.xpdl.share.exception.lite;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * A document could not be created, updated or deleted.
 */
public class XpdlDocumentLiteException extends ServiceException {
}
