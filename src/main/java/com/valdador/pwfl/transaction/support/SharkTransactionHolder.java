/*
 * Holds the engine transaction bound to a thread, with ResourceHolderSupport supplying the
 * rollback-only flag; clear() resets that flag and drops the transaction, so getTransaction() then
 * returns null.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.springframework.transaction.support.ResourceHolderSupport;

/**
 * The engine transaction bound to a thread, with its rollback-only mark.
 */
public class SharkTransactionHolder extends ResourceHolderSupport {

	private ExtendedSharkTransaction transaction;

	public SharkTransactionHolder(ExtendedSharkTransaction transaction) {
		this.transaction = transaction;
	}

	public ExtendedSharkTransaction getTransaction() {
		return transaction;
	}

	@Override
	public void clear() {
		super.clear();
		transaction = null;
	}
}
