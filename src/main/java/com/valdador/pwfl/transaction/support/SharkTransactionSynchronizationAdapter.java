package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

/**
 * A synchronization that does nothing; a subclass overrides the calls it needs.
 */
public abstract class SharkTransactionSynchronizationAdapter implements SharkTransactionSynchronization {

	@Override
	public void beforeCommit(ExtendedSharkTransaction transaction) {
	}

	@Override
	public void afterCommit() {
	}

	@Override
	public void afterCommitError(Throwable commitError) {
	}

	@Override
	public void beforeRollback() {
	}

	@Override
	public void afterRollback() {
	}
}
