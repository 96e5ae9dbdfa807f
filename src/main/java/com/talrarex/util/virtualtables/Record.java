package com.talrarex.util.virtualtables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a virtual table: its values by column id.
 */
public class Record {

	public Map<String, Object> values = new LinkedHashMap<>();

	public Object getValue(String columnId) {
		return values.get(columnId);
	}
}
