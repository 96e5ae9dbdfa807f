/*
 * Lets read-only transactions skip locking: for them, lock reports success without taking a lock,
 * both unlock methods do nothing and getLocks returns an empty list. All other transactions go
 * through the parent class.
 */
package com.talrarex.enhydra.shark;

import java.util.Collections;
import java.util.List;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;

public class ReadOnlyAwareLockMaster extends PlusWorkflowLockMaster {

	@Override
	public boolean lock(final SharkTransaction transaction, final String processId, final Long timeout)
			throws RootException {
		if(transaction.isReadOnly()) {
			return true;
		}
		return super.lock(transaction, processId, timeout);
	}

	@Override
	public void unlock(final SharkTransaction transaction, final String processId) throws RootException {
		// There is nothing to release here, because lock never takes a lock for a read-only
		// transaction.
		if(transaction.isReadOnly()) {
			return;
		}
		super.unlock(transaction, processId);
	}

	@Override
	public synchronized void unlock(final SharkTransaction transaction) throws RootException {
		if(transaction.isReadOnly()) {
			return;
		}
		super.unlock(transaction);
	}
	
	@Override
	public List getLocks(final SharkTransaction t) throws RootException {
		if(t.isReadOnly()) {
			return Collections.emptyList();
		}
		return super.getLocks(t);
	}
}
