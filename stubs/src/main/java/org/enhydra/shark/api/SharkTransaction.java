package org.enhydra.shark.api;

/** Stand-in for the workflow engine: the transaction that engine calls run in. */
public interface SharkTransaction {

    void commit() throws TransactionException;

    void rollback() throws TransactionException;

    void release() throws TransactionException;

    boolean isReadOnly();
}
