package com.talrarex.util.json.extjs.objects;

import java.util.List;
import java.util.Map;

/**
 * The rows that a servlet hands to an ExtJS JSON store, each a map of field to value.
 */
public class JsonStore {

	private List<Map<String, String>> records;

	public void setRecords(List<Map<String, String>> records) {
		this.records = records;
	}
}
