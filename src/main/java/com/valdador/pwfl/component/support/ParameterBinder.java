package com.valdador.pwfl.component.support;

/**
 * Gives the value of a parameter of an invoked method.
 */
public interface ParameterBinder {

    boolean supports(InvocableMethod method, int index);

    Object bind(InvocableMethod method, int index);
}
