package com.valdador.pwfl.xpdl.util.validation;

/**
 * A word that a name in a process definition may not be.
 */
public interface ForbiddenWord {

	String getWord();
}
