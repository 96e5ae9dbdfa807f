package com.talrarex.PZ.util;

/**
 * Part of the plain stand-in of the goods-receipt (PZ) module's search, a host module that is not part of this
 * program: a file of receipts (CSV, ';'-separated, its first row the column names) and the column that keys each
 * receipt.
 */
public class FileConfig {

	private final String path;

	private final String keyColumn;

	public FileConfig(String path, String keyColumn) {
		this.path = path;
		this.keyColumn = keyColumn;
	}

	public String getPath() {
		return path;
	}

	public String getKeyColumn() {
		return keyColumn;
	}
}
