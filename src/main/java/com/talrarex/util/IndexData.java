package com.talrarex.util;

/**
 * One index value of an archived document in the older document API: the index's id and name, and
 * its value as text.
 */
public class IndexData {

	private long id;
	private String name;
	private String value;

	public IndexData(long id, String name, String value) {
		this.id = id;
		this.name = name;
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
