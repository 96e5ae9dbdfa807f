package com.talrarex.util.virtualtables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes records into a virtual table: load() reads the ids of its columns, saveRecord adds a row
 * with the record's values of those columns.
 */
public class RecordHelper {

	private final String tableId;
	private List<String> columnIds = Collections.emptyList();

	public RecordHelper(String tableId) {
		this.tableId = tableId;
	}

	public String getTableId() {
		return tableId;
	}

	public void load() {
		columnIds = VColumn.getColumnsIds(tableId);
	}

	public void saveRecord(Record record, String userId) {
		List<Object> values = new ArrayList<>();
		StringBuilder sql = new StringBuilder("insert into ").append(quote(tableId)).append(" (");
		String glue = "";
		for (String columnId : columnIds) {
			sql.append(glue).append(quote(columnId));
			values.add(record.getValue(columnId));
			glue = ", ";
		}
		sql.append(") values (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(")");
		VTable.jdbc().update(sql.toString(), values.toArray());
	}

	static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
