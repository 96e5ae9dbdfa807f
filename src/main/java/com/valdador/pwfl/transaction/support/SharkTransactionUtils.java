package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

import org.enhydra.shark.api.UserTransaction;

/**
 * The root context's engine transaction manager, for code that Spring does not create.
 */
public class SharkTransactionUtils {

	public static SharkTransactionManager getTransactionManager() {
		return SpringContext.getBean(SharkTransactionManager.class);
	}

	/** The thread's engine transaction as a user administration transaction. */
	public static UserTransaction currentUserTransaction() {
		return getTransactionManager().getUserTransaction();
	}
}
