package com.valdador.pwfl.transaction;

import org.enhydra.shark.api.UserTransaction;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The workflow engine transaction bound to the current thread; a transaction manager of its own
 * (UserServiceImpl runs engine work in a TransactionTemplate over it).
 */
public interface SharkTransactionManager extends PlatformTransactionManager {

	/** The thread's engine transaction; IllegalStateException where there is none. */
	ExtendedSharkTransaction getSharkTransaction() throws IllegalStateException;

	/** The thread's engine transaction, seen as a user administration transaction. */
	UserTransaction getUserTransaction();

	boolean isSharkTransactionActive();
}
