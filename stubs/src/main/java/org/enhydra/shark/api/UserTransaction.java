package org.enhydra.shark.api;

/** Stand-in for the workflow engine: the transaction that user and group administration runs in. */
public interface UserTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;
}
