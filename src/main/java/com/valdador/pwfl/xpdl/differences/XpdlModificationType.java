package com.valdador.pwfl.xpdl.differences;

/**
 * How an element or property differs in the newer version of a package.
 */
public enum XpdlModificationType {
	ADDED, DELETED, MODIFIED
}
