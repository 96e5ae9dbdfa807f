package com.talrarex.util.virtualtables;

import java.util.ArrayList;

/**
 * Reads the records of a virtual table.
 */
public class VRecord {

	public static ArrayList<Record> getRecords(String tableName) {
		ArrayList<Record> records = new ArrayList<>();
		for (var row : VTable.jdbc().queryForList("select * from \"" + tableName.replace("\"", "\"\"") + "\"")) {
			Record record = new Record();
			record.values.putAll(row);
			records.add(record);
		}
		return records;
	}
}
