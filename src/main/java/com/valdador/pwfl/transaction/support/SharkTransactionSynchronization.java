package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

/**
 * Called around the commit and the rollback of the engine transaction it was added to.
 */
public interface SharkTransactionSynchronization {

	void beforeCommit(ExtendedSharkTransaction transaction);

	void afterCommit();

	void afterCommitError(Throwable commitError);

	void beforeRollback();

	void afterRollback();
}
