package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.util.exception.ServiceException;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Work that runs in an engine transaction and gives a result; a Spring TransactionTemplate over the
 * engine's transaction manager runs it in the thread's engine transaction, a checked failure wrapped.
 */
public interface SharkTransactionCallback<T> extends TransactionCallback<T> {

	T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;

	@Override
	default T doInTransaction(TransactionStatus status) {
		try {
			return doInSharkTransaction(SharkTransactionUtils.getTransactionManager().getSharkTransaction(), status);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
