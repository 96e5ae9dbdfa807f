package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Stand-in for the workflow engine: makes the engine's transactions. */
public interface TransactionFactory {

    void configure(CallbackUtilities cus) throws RootException;

    SharkInternalTransaction createTransaction() throws TransactionException;
}
