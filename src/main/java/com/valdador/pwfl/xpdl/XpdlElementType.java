package com.valdador.pwfl.xpdl;

/**
 * The kinds of the elements of a process package that the differences between two versions name.
 */
public enum XpdlElementType {
	VARIABLE, EXTENDED_ATTRIBUTE
}
