package com.talrarex.util.extension;

/** A named parameter (:name) of a stored IFS query and its value. */
public class ClientQueryParam {

	private final String name;
	private final Object value;

	public ClientQueryParam(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
