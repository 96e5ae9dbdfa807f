package org.enhydra.shark.api;

/** Stand-in for the workflow engine: the transaction that the XPDL repository is read in. */
public interface RepositoryTransaction {
}
