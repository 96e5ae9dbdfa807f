package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.search.Pagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The rows that a data chooser gives for one query, each by mapping id, as text: the page that the
 * query asked for and the count of all rows.
 */
@Getter
public class DataChooserResult {

	private final Pagination pagination;
	private final List<Map<String, String>> data = new ArrayList<>();
	@Setter
	private long total;

	public DataChooserResult(Pagination pagination) {
		this.pagination = pagination;
	}

	/**
	 * Takes the rows in place of those held before; each value is kept as its text.
	 */
	public void setData(List<? extends Map<String, ?>> rows) {
		data.clear();
		for (Map<String, ?> row : rows) {
			Map<String, String> record = new HashMap<>();
			row.forEach((key, value) -> record.put(key, value == null ? null : value.toString()));
			data.add(record);
		}
	}
}
