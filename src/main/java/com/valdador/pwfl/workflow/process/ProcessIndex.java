package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A data field of a process definition that processes can be searched by.
 */
@Getter
@AllArgsConstructor
public class ProcessIndex {

	private final String id;
	private final String name;
	private IndexType type;

	/**
	 * The type as which the search reads the index.
	 */
	public void setType(IndexType type) {
		this.type = type;
	}
}
