/*
 * Builds the engine's user transactions, configured from its own property names so its limits are
 * set apart from the other factory's. configure parses a maximum transaction count and a timeout
 * and hands them to the inherited setters. createTransaction wraps a new shark transaction from
 * the inherited createSharkTransaction in a UserTransactionAdapter inside a traced private step,
 * which also derives a trace id from the adapter's DODS transaction, and then returns the adapter
 * alone.
 */
package com.talrarex.enhydra.shark.usertransaction;

import com.valdador.pwfl.transaction.AbstractDodsTransactionFactory;
import com.valdador.pwfl.transaction.support.UserTransactionAdapter;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.glowroot.agent.api.Instrumentation;

public class DODSExtendedUserTransactionFactory extends AbstractDodsTransactionFactory implements UserTransactionFactory {
    private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedUserTransactionFactory.maxTransactionCount";
    private static final String TIMEOUT_PARAM_NAME = "DODSExtendedUserTransactionFactory.timeout";

    public void configure(CallbackUtilities cus) throws RootException {
        // A non-numeric property makes parseInt throw NumberFormatException; defaults are 20 and
        // 300 seconds.
        int maxTransactions = Integer.parseInt(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "20"));
        int timeout = Integer.parseInt(cus.getProperty(TIMEOUT_PARAM_NAME, "300"));

        setMaxTransactionCount(maxTransactions);
        setTimeout(timeout);
        logger.info("UserTransactionFactory: maxTransactionCount={}, timeout={} [s]", maxTransactions, timeout);
    }

    @Override
    public UserTransaction createTransaction() throws TransactionException {
        // Only the adapter leaves this method; the id serves the trace message alone.
        return createSharkUserTransactionWithTrace().getSharkUserTransaction();
    }

    @Instrumentation.TraceEntry(message = "Creating shark user transaction [{{_.id}}]", timer = "Creating shark user transaction")
    private CreatedTransactionMetadata createSharkUserTransactionWithTrace() throws TransactionException {
        // The adapter is what lets the shark transaction be returned as a UserTransaction.
        UserTransactionAdapter userTransactionAdapter = UserTransactionAdapter.create(createSharkTransaction(), true);
        // Yields null, rendered into the trace as the id, when the adapter has no DODS
        // transaction.
        Integer id = Optional.ofNullable(userTransactionAdapter.getDODSTransaction()).map(Object::hashCode).orElse(null);
        return new CreatedTransactionMetadata(id, userTransactionAdapter);
    }

    @Getter
    @Setter
    @AllArgsConstructor
    private static class CreatedTransactionMetadata {
        private Integer id;
        private UserTransactionAdapter sharkUserTransaction;
    }
}
