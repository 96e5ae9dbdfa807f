package com.valdador.pwfl.util;

import java.util.List;

/**
 * A list read a page at a time: the page of a given size (all, without one) from a start.
 */
public class PaginatedList<T> {

	private final List<T> list;
	private final Integer limit;

	public PaginatedList(List<T> list, Integer limit) {
		this.list = list;
		this.limit = limit;
	}

	public List<T> getRange(Integer start) {
		int from = start == null ? 0 : Math.min(Math.max(start, 0), list.size());
		int to = limit == null || limit <= 0 ? list.size() : Math.min(list.size(), from + limit);
		return list.subList(from, to);
	}
}
