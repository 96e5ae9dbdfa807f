package com.valdador.pwfl.transaction;

import org.enhydra.shark.api.UserTransaction;

/**
 * The workflow engine transaction bound to the current thread.
 */
public interface SharkTransactionManager {

	/** The thread's engine transaction; IllegalStateException where there is none. */
	ExtendedSharkTransaction getSharkTransaction() throws IllegalStateException;

	/** The thread's engine transaction, seen as a user administration transaction. */
	UserTransaction getUserTransaction();

	boolean isSharkTransactionActive();
}
