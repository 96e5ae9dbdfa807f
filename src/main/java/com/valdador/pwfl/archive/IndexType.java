package com.valdador.pwfl.archive;

/**
 * The type of a document class index's value.
 */
public enum IndexType {
	STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE, DATETIME
}
