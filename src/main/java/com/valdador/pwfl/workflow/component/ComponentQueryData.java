package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.search.Pagination;

import lombok.Getter;

/**
 * What a query of a component asks for: the page of rows, the text typed, and for a component in a
 * variable set the row that it stands in (null on the form itself).
 */
@Getter
public class ComponentQueryData {

	private final Pagination pagination;
	private final String query;
	private final Integer rowIndex;

	/**
	 * A query made outside a variable set's row.
	 */
	public ComponentQueryData(Pagination pagination, String query) {
		this(pagination, query, null);
	}

	public ComponentQueryData(Pagination pagination, String query, Integer rowIndex) {
		this.pagination = pagination;
		this.query = query;
		this.rowIndex = rowIndex;
	}
}
