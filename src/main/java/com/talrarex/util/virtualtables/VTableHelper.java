package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.util.ArrayList;
import java.util.List;

/**
 * A virtual table read from a file (id, name, description and columns), which save() creates as a
 * table of the program's database under its id, with a text column for each of its columns.
 */
public class VTableHelper {

	private final String tableId;
	private String name;
	private String desc;
	private final List<Column> columns = new ArrayList<>();

	public VTableHelper(String tableId) {
		this.tableId = tableId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	/** Creates the table; a table of that id that already stands is kept as it is. */
	public void save(String userId) {
		if (VTable.exists(tableId)) {
			return;
		}
		StringBuilder sql = new StringBuilder("create table ").append(RecordHelper.quote(tableId)).append(" (");
		String glue = "";
		for (Column column : columns) {
			sql.append(glue).append(RecordHelper.quote(column.getId())).append(" varchar");
			glue = ", ";
		}
		VTable.jdbc().execute(sql.append(")").toString());
	}
}
