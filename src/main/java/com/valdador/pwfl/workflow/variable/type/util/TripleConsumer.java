package com.valdador.pwfl.workflow.variable.type.util;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface TripleConsumer<A, B, C> {

	void accept(A first, B second, C third);
}
