/*
 * The two orders, ascending or descending, in which a sorter applies.
 */
package com.valdador.pwfl.search;

public enum SortDirection {
	ASC, DESC
}
