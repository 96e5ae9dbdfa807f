package com.valdador.pwfl.xpdl.differences;

/**
 * What a difference is about: a whole variable or extended attribute, or one property of it.
 */
public enum XpdlElementDifferenceType {
	VARIABLE, EXTENDED_ATTRIBUTE, NAME, DESCRIPTION, TYPE, VALUE
}
