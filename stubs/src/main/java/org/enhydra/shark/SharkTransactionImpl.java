package org.enhydra.shark;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;

/**
 * Stand-in for the workflow engine: the transaction made where the settings name no transaction
 * factory. The engine keeps its state in memory, so it only tracks whether it is still open.
 */
public class SharkTransactionImpl implements SharkInternalTransaction, UserTransaction, RepositoryTransaction {

    private boolean released;

    private void checkOpen() throws TransactionException {
        if (released) {
            throw new TransactionException("The transaction was released");
        }
    }

    @Override
    public void commit() throws TransactionException {
        checkOpen();
    }

    @Override
    public void rollback() throws TransactionException {
        checkOpen();
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
