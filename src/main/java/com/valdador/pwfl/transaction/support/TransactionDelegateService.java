package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;

/**
 * Hands each call to the engine's implementation while the thread has an engine transaction (the
 * engine then holds the newest state), and to the database's implementation otherwise.
 */
public abstract class TransactionDelegateService<T> {

	private T hibernate;
	private T shark;
	private SharkTransactionManager transactionManager;

	protected void setProperties(T hibernate, T shark, SharkTransactionManager transactionManager) {
		this.hibernate = hibernate;
		this.shark = shark;
		this.transactionManager = transactionManager;
	}

	protected T delegate() {
		return transactionManager.isSharkTransactionActive() ? shark : hibernate;
	}
}
