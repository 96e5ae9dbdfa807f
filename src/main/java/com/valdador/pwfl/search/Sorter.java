package com.valdador.pwfl.search;

/**
 * Orders results by one property; ascending unless a direction is given.
 */
public class Sorter {

	private final String property;
	private final SortDirection direction;

	public Sorter(String property) {
		this(property, SortDirection.ASC);
	}

	public Sorter(String property, SortDirection direction) {
		this.property = property;
		this.direction = direction;
	}

	public String getProperty() {
		return property;
	}

	public SortDirection getDirection() {
		return direction;
	}
}
