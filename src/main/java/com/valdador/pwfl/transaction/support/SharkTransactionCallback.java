package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * Work that runs in an engine transaction and gives a result.
 */
public interface SharkTransactionCallback<T> {

	T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;
}
