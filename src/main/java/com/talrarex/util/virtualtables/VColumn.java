package com.talrarex.util.virtualtables;

import java.util.List;

/**
 * A column of a virtual table: a column of its table in the program's database.
 */
public class VColumn {

	public static boolean exists(String tableName, String columnId) {
		Integer count = VTable.jdbc().queryForObject("select count(*) from information_schema.columns"
				+ " where table_schema = current_schema() and table_name = ? and column_name = ?", Integer.class, tableName, columnId);
		return count != null && count > 0;
	}

	/**
	 * The ids of the table's columns, in their order.
	 */
	public static List<String> getColumnsIds(String tableName) {
		return VTable.jdbc().queryForList("select column_name from information_schema.columns"
				+ " where table_schema = current_schema() and table_name = ? order by ordinal_position", String.class, tableName);
	}
}
