/*
 * Unchecked base exception for failures of the thread-local context utilities.
 */
package com.valdador.pwfl.util.context;

public class ContextException extends RuntimeException {

  public ContextException(String message) {
    super(message);
  }
}
