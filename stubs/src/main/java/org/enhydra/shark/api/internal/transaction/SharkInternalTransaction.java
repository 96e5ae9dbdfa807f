package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.SharkTransaction;

/** Stand-in for the workflow engine: the transaction that a transaction factory makes. */
public interface SharkInternalTransaction extends SharkTransaction {
}
