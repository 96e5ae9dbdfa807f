package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Runs a callback in the thread's engine transaction, or in a new one that commits when the
 * callback returns and rolls back when it throws.
 */
public class SharkTransactionTemplate extends DefaultTransactionDefinition {

	private final InternalSharkTransactionManager transactionManager;

	public SharkTransactionTemplate() {
		this.transactionManager = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
	}

	public <T> T execute(SharkTransactionCallback<T> callback) throws Exception {
		TransactionStatus status = transactionManager.getTransaction(this);
		T result;
		try {
			result = callback.doInSharkTransaction(transactionManager.getSharkTransaction(), status);
		} catch (Throwable e) {
			transactionManager.rollback(status);
			throw e;
		}
		transactionManager.commit(status);
		return result;
	}
}
