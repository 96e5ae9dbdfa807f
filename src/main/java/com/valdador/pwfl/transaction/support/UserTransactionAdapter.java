package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import com.lutris.appserver.server.sql.DBTransaction;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;

/**
 * An engine transaction seen as a user administration transaction. Only an adapter that owns the
 * transaction commits, rolls back and releases it; the others leave that to its owner.
 */
public class UserTransactionAdapter implements UserTransaction {

	private final ExtendedSharkTransaction transaction;
	private final boolean owner;

	private UserTransactionAdapter(ExtendedSharkTransaction transaction, boolean owner) {
		this.transaction = transaction;
		this.owner = owner;
	}

	public static UserTransactionAdapter create(ExtendedSharkTransaction transaction) {
		return create(transaction, false);
	}

	public static UserTransactionAdapter create(ExtendedSharkTransaction transaction, boolean owner) {
		return new UserTransactionAdapter(transaction, owner);
	}

	public ExtendedSharkTransaction getSharkTransaction() {
		return transaction;
	}

	public DBTransaction getDODSTransaction() {
		return transaction.getDODSTransaction();
	}

	@Override
	public void commit() throws TransactionException {
		if (owner) {
			transaction.commit();
		}
	}

	@Override
	public void rollback() throws TransactionException {
		if (owner) {
			transaction.rollback();
		}
	}

	@Override
	public void release() throws TransactionException {
		if (owner) {
			transaction.release();
		}
	}
}
