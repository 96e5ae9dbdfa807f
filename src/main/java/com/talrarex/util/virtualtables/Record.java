package com.talrarex.util.virtualtables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a virtual table: its values by column id.
 */
public class Record {

	public Map<String, Object> values = new LinkedHashMap<>();

	public Record() {
	}

	/**
	 * A row read from a file, by its number there.
	 */
	public Record(int rowId) {
	}

	public Object getValue(String columnId) {
		return values.get(columnId);
	}

	/**
	 * The column's value as the file gives it; the column's type stays with the column.
	 */
	public void setValue(String columnId, String value, String typeId) {
		values.put(columnId, value);
	}

	public int getNumberOfColumns() {
		return values.size();
	}
}
