package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A page of a view: its columns and rows, with the count of all rows that the view finds.
 */
@Getter
@Builder
public class ViewResult {

	private final List<ViewResultColumn> columns;
	private final CountedResult<ViewResultRow> rows;

	public List<ViewResultRow> getData() {
		return rows.getData();
	}

	public long getTotal() {
		return rows.getTotal();
	}
}
