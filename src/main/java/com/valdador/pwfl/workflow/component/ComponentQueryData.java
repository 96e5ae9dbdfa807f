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

	public ComponentQueryData(Pagination pagination, String query, Integer rowIndex) {
		this.pagination = pagination;
		this.query = query;
		this.rowIndex = rowIndex;
	}
}
