package org.enhydra.shark.api.internal.usertransaction;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Stand-in for the workflow engine: makes the transactions of user and group administration. */
public interface UserTransactionFactory {

    void configure(CallbackUtilities cus) throws RootException;

    UserTransaction createTransaction() throws TransactionException;
}
