/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.valdador.pwfl.indexer.exception;

public class IndexingRequestEntityTooLargeException extends Exception {}
