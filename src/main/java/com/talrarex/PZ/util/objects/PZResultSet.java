package com.talrarex.PZ.util.objects;

import java.util.List;
import java.util.Map;

/**
 * A page of the goods-receipt (PZ) module's list: the receipts, each a map of its columns, that a
 * {@link com.talrarex.PZ.util.form.pzdownloader.PZDownloader} gives the module.
 */
public class PZResultSet {

	private final List<Map<String, String>> records;

	public PZResultSet(List<Map<String, String>> records) {
		this.records = records;
	}

	public List<Map<String, String>> getRecords() {
		return records;
	}
}
