package com.valdador.pwfl.search.results;

/**
 * The extended type of a process variable in the advanced search, named by its EXTYPE extended
 * attribute: a user name is searched and shown as a user.
 */
public enum AdvanceSearchVariableType {
	USERNAME
}
