package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.enhydra.shark.api.RepositoryTransaction;

/**
 * An engine transaction seen as the transaction that the XPDL repository is read in.
 */
public class RepositoryTransactionAdapter implements RepositoryTransaction {

	private final ExtendedSharkTransaction transaction;

	private RepositoryTransactionAdapter(ExtendedSharkTransaction transaction) {
		this.transaction = transaction;
	}

	public static RepositoryTransactionAdapter create(ExtendedSharkTransaction transaction) {
		return new RepositoryTransactionAdapter(transaction);
	}

	public ExtendedSharkTransaction getSharkTransaction() {
		return transaction;
	}
}
