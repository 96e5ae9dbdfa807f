package com.valdador.pwfl.search;

/**
 * A page of results: its first row, its size and its order. A null start or limit leaves that
 * bound open, a null sorter the order.
 */
public class Pagination {

	private final Sorter sorter;
	private final Integer start;
	private final Integer limit;

	private Pagination(Sorter sorter, Integer start, Integer limit) {
		this.sorter = sorter;
		this.start = start;
		this.limit = limit;
	}

	public static Pagination create(Sorter sorter, Integer start, Integer limit) {
		return new Pagination(sorter, start, limit);
	}

	public Sorter getSorter() {
		return sorter;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getLimit() {
		return limit;
	}
}
