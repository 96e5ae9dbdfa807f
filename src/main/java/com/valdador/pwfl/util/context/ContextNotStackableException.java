/*
 * Thrown when a second context is set on a non-stackable context.
 */
package com.valdador.pwfl.util.context;

public class ContextNotStackableException extends ContextException {

  public ContextNotStackableException(String message) {
    super(message);
  }
}
