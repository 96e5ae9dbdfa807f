/*
 * Thrown when a context is read while none is active.
 */
package com.valdador.pwfl.util.context;

public class ContextNotActiveException extends ContextException {

  public ContextNotActiveException(String message) {
    super(message);
  }
}
