package com.valdador.pwfl.workflow.indexer;

/**
 * The priority of an indexing request; the queue takes lower values first.
 */
public enum ElasticIndexingPriority {
	NORMAL(10);

	private final int priority;

	ElasticIndexingPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
