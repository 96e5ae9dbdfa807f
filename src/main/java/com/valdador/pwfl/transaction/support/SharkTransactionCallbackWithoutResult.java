/*
 * Adapts result-less engine work to SharkTransactionCallback: the final doInSharkTransaction calls
 * the subclass's method and always returns null, so a template running it gets a null result.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * Work that runs in an engine transaction and gives no result.
 */
public abstract class SharkTransactionCallbackWithoutResult implements SharkTransactionCallback<Object> {

	@Override
	public final Object doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
		doInSharkTransactionWithoutResult(transaction, status);
		return null;
	}

	public abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
