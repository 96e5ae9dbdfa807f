package com.valdador.pwfl.elastic.service;

/**
 * Indexing done right away, with its requests kept in the queue: commit marks them done; closing
 * without a commit hands them to the asynchronous indexing.
 */
public interface IndexingTransaction extends AutoCloseable {

	void commit();

	@Override
	void close();
}
