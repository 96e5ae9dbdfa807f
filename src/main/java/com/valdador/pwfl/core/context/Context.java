package com.valdador.pwfl.core.context;

/**
 * A context of a thread, known by the name of its {@link ContextHolder}.
 */
public interface Context {

	String name();
}
