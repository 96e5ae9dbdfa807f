package com.valdador.pwfl.search;

import java.util.List;

/**
 * One page of results with the count of all results that the query matches.
 */
public class CountedResult<T> {

	private long total;
	private List<T> data;

	public CountedResult() {
	}

	public CountedResult(long total, List<T> data) {
		this.total = total;
		this.data = data;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}
}
