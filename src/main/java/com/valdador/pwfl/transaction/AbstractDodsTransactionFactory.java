package com.valdador.pwfl.transaction;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.enhydra.shark.api.TransactionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes engine transactions on the engine's database, at most maxTransactionCount open at once; a
 * caller waits up to timeout seconds for one to be released.
 */
public abstract class AbstractDodsTransactionFactory {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private Semaphore openTransactions = new Semaphore(20);
	private int timeout = 300;

	public void setMaxTransactionCount(int maxTransactionCount) {
		this.openTransactions = new Semaphore(maxTransactionCount);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	protected ExtendedSharkTransaction createSharkTransaction() throws TransactionException {
		Semaphore permits = openTransactions;
		try {
			if (!permits.tryAcquire(timeout, TimeUnit.SECONDS)) {
				throw new TransactionException("No transaction was released within " + timeout + " s");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TransactionException("Interrupted while waiting for a transaction", e);
		}
		return new ExtendedSharkTransactionImpl(permits::release);
	}
}
