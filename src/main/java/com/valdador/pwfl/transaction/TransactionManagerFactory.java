package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * The root context's transaction managers, for code that Spring does not create.
 */
public class TransactionManagerFactory {

	public static PlatformTransactionManager getHibernateTransactionManager() {
		return SpringContext.getInstance().getBean("transactionManager", PlatformTransactionManager.class);
	}
}
